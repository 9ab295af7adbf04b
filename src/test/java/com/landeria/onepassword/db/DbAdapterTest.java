/*
 * Checks that opening the adapter builds the three databases from the SQL scripts in the assets,
 * and that each alter script is logged exactly once. objectsOfScripts sends every create, alter
 * and view script to a database through dbOfScript, drops its comment lines and collects each
 * created table, view and index with its type. The first test compares that map with sqlite_master
 * and the alter log with alterScripts. The second test lowers the stored versions so that the next
 * open takes the upgrade path, and drops a view to show that the upgrade makes it again.
 */
package com.landeria.onepassword.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.landeria.onepassword.mgr.DataFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    /**
     * Group 1 is the object kind and group 2 its name; for example "CREATE VIEW v_b5_item_counts"
     * gives "VIEW" and "v_b5_item_counts", and the kind is lower-cased later to match
     * sqlite_master.
     */
    private static final Pattern CREATE = Pattern.compile("create\\s+(table|view|index)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final String[] DATABASES = {DbHelper.Database.DATABASE_NAME, DbHelper.DatabaseB5.DATABASE_NAME,
            DbHelper.DatabaseAutofillPreview.DATABASE_NAME};

    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        // The returned context gives the paths of the database files that the helpers open
        // directly.
        mCtx = DataFixture.reset();
    }

    /** Opening the adapter creates each database with every table, view and index its scripts define. */
    @Test
    public void openingCreatesEveryObjectOfTheScripts() throws Exception {
        // Getting the adapter is what creates the databases; the instance itself is not needed
        // here.
        DbAdapter.getDbAdapter(mCtx);

        for (String dbName : DATABASES) {
            Map<String, String> expected = objectsOfScripts(dbName);
            // An empty expectation would let the loop below pass with nothing checked, so a
            // database whose scripts were not found fails here.
            assertFalse(dbName, expected.isEmpty());
            SQLiteDatabase db = open(dbName);
            try {
                Map<String, String> actual = new HashMap<>();
                Cursor c = db.rawQuery("select name, type from sqlite_master", null);
                while (c.moveToNext()) {
                    actual.put(c.getString(0), c.getString(1));
                }
                c.close();
                // Only the names from the scripts are checked, so extra objects in the file, such
                // as Android's android_metadata table, do not fail the test.
                for (Map.Entry<String, String> e : expected.entrySet()) {
                    assertEquals(dbName + ": " + e.getKey(), e.getValue(), actual.get(e.getKey()));
                }
                // The logged script names must equal this database's alter scripts in the
                // ALTER_PATH/name form, so every script ran and nothing else was logged.
                assertEquals(dbName, alterScripts(dbName), alterlog(db).keySet());
            } finally {
                db.close();
            }
        }
    }

    /**
     * Each alter script runs once: not again when an account sync runs the scripts (B5SyncAccountTask), nor
     * when the app's database is upgraded; the views are made again on the upgrade.
     */
    @Test
    public void alterScriptsRunOnce() throws Exception {
        DbAdapter adapter = DbAdapter.getDbAdapter(mCtx);
        // The adapter has already run these scripts, so this second pass must report no "Running"
        // entry.
        assertFalse(adapter.runB5Scripts().contains("Running"));
        assertFalse(adapter.runAutofillPreviewScripts().contains("Running"));

        // Setting the version one below the current one and closing the adapter makes the next
        // getDbAdapter open an older database and upgrade it.
        adapter.db().setVersion(DbHelper.Database.DATABASE_VERSION - 1);
        DbAdapter.closeDbAdapter(mCtx);
        SQLiteDatabase b5 = open(DbHelper.DatabaseB5.DATABASE_NAME);
        // The view is dropped so that the check at the end can show the upgrade made it again.
        b5.execSQL("drop view v_b5_item_counts");
        b5.setVersion(DbHelper.DatabaseB5.DATABASE_VERSION - 1);
        b5.close();
        DbAdapter.getDbAdapter(mCtx);

        for (String dbName : DATABASES) {
            SQLiteDatabase db = open(dbName);
            try {
                // A count above 1 would mean a repeated run or the upgrade logged the script
                // again.
                for (Map.Entry<String, Integer> e : alterlog(db).entrySet()) {
                    assertEquals(dbName + ": " + e.getKey(), 1, (int) e.getValue());
                }
                if (dbName.equals(DbHelper.DatabaseB5.DATABASE_NAME)) {
                    Cursor c = db.rawQuery("select count(*) from sqlite_master where type='view' and name='v_b5_item_counts'", null);
                    assertTrue(c.moveToFirst());
                    assertEquals(1, c.getInt(0));
                    c.close();
                }
            } finally {
                db.close();
            }
        }
    }

    private SQLiteDatabase open(String dbName) {
        // The file is opened read-write because the upgrade test drops a view and changes the
        // version through this handle.
        return SQLiteDatabase.openDatabase(mCtx.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Script names by the database their prefix gives them to (b5_, autofill_, views v_b5_ / v_autofill_). */
    private static String dbOfScript(String script) {
        // The "v_" prefix is removed first, so "v_b5_x" goes by "b5_x" to the B5 database; a name
        // with neither prefix, for example "items", goes to the main database.
        String name = script.replaceFirst("^v_", "");
        if (name.startsWith("b5_")) {
            return DbHelper.DatabaseB5.DATABASE_NAME;
        }
        if (name.startsWith("autofill_")) {
            return DbHelper.DatabaseAutofillPreview.DATABASE_NAME;
        }
        return DbHelper.Database.DATABASE_NAME;
    }

    /** Every object the database's scripts create, name to sqlite_master type. */
    private Map<String, String> objectsOfScripts(String dbName) throws Exception {
        Map<String, String> objects = new HashMap<>();
        // If two scripts create the same name, the type from the later put is kept.
        for (String dir : new String[]{DbHelper.CREATE_PATH, DbHelper.ALTER_PATH, DbHelper.VIEW_PATH}) {
            for (String script : mCtx.getAssets().list(dir)) {
                if (!dbOfScript(script).equals(dbName)) {
                    continue;
                }
                StringBuilder sql = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(mCtx.getAssets().open(dir + "/" + script), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    // Whole comment lines are dropped so that a commented-out CREATE is not
                    // expected; a comment after code on the same line stays.
                    if (!line.trim().startsWith("--")) {
                        sql.append(line).append('\n');
                    }
                }
                reader.close();
                Matcher m = CREATE.matcher(sql);
                // find keeps scanning, so one script can add several objects.
                while (m.find()) {
                    objects.put(m.group(2), m.group(1).toLowerCase());
                }
            }
        }
        return objects;
    }

    /**
     * Builds paths in the form the alter log stores in its script column, which is the form the
     * equality checks compare.
     */
    private Set<String> alterScripts(String dbName) throws Exception {
        Set<String> scripts = new HashSet<>();
        for (String script : mCtx.getAssets().list(DbHelper.ALTER_PATH)) {
            if (dbOfScript(script).equals(dbName)) {
                scripts.add(DbHelper.ALTER_PATH + "/" + script);
            }
        }
        return scripts;
    }

    private static Map<String, Integer> alterlog(SQLiteDatabase db) {
        Map<String, Integer> runs = new HashMap<>();
        // Grouping by script turns the log into a run count for each script.
        Cursor c = db.rawQuery("select script, count(*) from " + DbHelper.ALTERLOG + " group by script", null);
        while (c.moveToNext()) {
            runs.put(c.getString(0), c.getInt(1));
        }
        c.close();
        return runs;
    }
}
