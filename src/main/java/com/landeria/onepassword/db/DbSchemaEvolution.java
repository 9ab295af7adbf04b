package com.landeria.onepassword.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.landeria.onepassword.support.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds a database from the SQL scripts in assets/database: every script under create/ when the
 * database is created, then each script under alter/ once (logged in the alterlog table), then the
 * views under view/. Scripts of B5.db start with "b5_", those of autofill_preview.db with
 * "autofill_" (views: "v_b5_", "v_autofill_"); all other scripts belong to onepassword.db.
 */
public class DbSchemaEvolution extends SQLiteOpenHelper {

    protected AssetManager mAssetManager;

    private final String mDatabaseName;
    private boolean mAutoDropViews = false;

    public DbSchemaEvolution(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mDatabaseName = name;
        mAssetManager = context.getAssets();
    }

    /**
     * When set, each view is dropped before its script runs again, so the views are rebuilt on
     * every upgrade. Otherwise the views are created only with the database.
     */
    public void setAutoDropViews(boolean autoDropViews) {
        mAutoDropViews = autoDropViews;
    }

    /**
     * The view a view script creates, e.g. "v_b5_counts.sql" gives "v_b5_counts". Null means the
     * script is not dropped first.
     */
    protected String getViewNameFromScriptName(String scriptName) {
        return scriptName.replaceAll("[.]sql$", "");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createAlterlog(db);
            String[] createScripts = sortScripts(mAssetManager.list(DbHelper.CREATE_PATH));
            for (String script : createScripts) {
                if (isScriptForThisDb(script)) {
                    runScript(db, DbHelper.CREATE_PATH + '/' + script);
                }
            }
            LogUtils.logMsg(mDatabaseName + " created: " + runAlterScripts(db));
            createViews(db, true);
        } catch (IOException e) {
            throw new SQLiteException("cannot create " + mDatabaseName + ": " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            createAlterlog(db);
            LogUtils.logMsg(mDatabaseName + " upgraded " + oldVersion + " => " + newVersion + ": " + runAlterScripts(db));
            createViews(db, false);
        } catch (IOException e) {
            throw new SQLiteException("cannot upgrade " + mDatabaseName + ": " + e.getMessage());
        }
    }

    /**
     * Orders script names by their text with the numbers inside compared by value, so "b5_2.sql"
     * comes before "b5_10.sql". Null gives an empty array.
     */
    protected String[] sortScripts(String[] scripts) {
        if (scripts == null) {
            return new String[0];
        }
        String[] sorted = Arrays.copyOf(scripts, scripts.length);
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return compareScriptNames(lhs, rhs);
            }
        });
        return sorted;
    }

    protected boolean alreadyRun(SQLiteDatabase db, String scriptPath) {
        Cursor c = null;
        try {
            c = db.rawQuery("select count(*) from " + DbHelper.ALTERLOG + " where script=?", new String[]{scriptPath});
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs every statement of the asset script in one transaction. Statements end with ';' and
     * lines starting with "--" are comments.
     */
    protected void runScript(SQLiteDatabase db, String scriptPath) throws IOException, SQLiteException {
        List<String> statements = readStatements(scriptPath);
        db.beginTransaction();
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        LogUtils.logMsg(mDatabaseName + ": ran " + scriptPath + " (" + statements.size() + " statements)");
    }

    protected String saveScriptToAlterlog(SQLiteDatabase db, String scriptPath) {
        db.execSQL("insert into " + DbHelper.ALTERLOG + " (script, run_at) values (?, ?)",
                new Object[]{scriptPath, System.currentTimeMillis() / 1000});
        return "Saved " + scriptPath + " to " + DbHelper.ALTERLOG + ".";
    }

    private void createAlterlog(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + DbHelper.ALTERLOG
                + " (id integer primary key, script text not null, run_at integer)");
    }

    private String runAlterScripts(SQLiteDatabase db) throws IOException {
        String result = "";
        String[] alterScripts = sortScripts(mAssetManager.list(DbHelper.ALTER_PATH));
        for (String script : alterScripts) {
            String scriptPath = DbHelper.ALTER_PATH + '/' + script;
            if (isScriptForThisDb(script) && !alreadyRun(db, scriptPath)) {
                runScript(db, scriptPath);
                result += saveScriptToAlterlog(db, scriptPath) + " ";
            }
        }
        return result;
    }

    private void createViews(SQLiteDatabase db, boolean newDb) throws IOException {
        if (!newDb && !mAutoDropViews) {
            return;
        }
        String[] viewScripts = sortScripts(mAssetManager.list(DbHelper.VIEW_PATH));
        for (String script : viewScripts) {
            if (isScriptForThisDb(script.replaceFirst("^[vV]_", ""))) {
                String viewName = getViewNameFromScriptName(script);
                if (mAutoDropViews && viewName != null) {
                    db.execSQL("drop view if exists " + viewName);
                }
                runScript(db, DbHelper.VIEW_PATH + '/' + script);
            }
        }
    }

    /**
     * B5.db takes the "b5_" scripts, autofill_preview.db the "autofill_" scripts and every other
     * database the scripts with neither prefix.
     */
    private boolean isScriptForThisDb(String scriptName) {
        String name = scriptName.toLowerCase(Locale.US);
        if (!name.endsWith(".sql")) {
            return false;
        }
        boolean b5Script = name.startsWith("b5_");
        boolean autofillScript = name.startsWith("autofill_");
        if (DbHelper.DatabaseB5.DATABASE_NAME.equals(mDatabaseName)) {
            return b5Script;
        } else if (DbHelper.DatabaseAutofillPreview.DATABASE_NAME.equals(mDatabaseName)) {
            return autofillScript;
        }
        return !b5Script && !autofillScript;
    }

    private List<String> readStatements(String scriptPath) throws IOException {
        StringBuilder sql = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(mAssetManager.open(scriptPath), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        List<String> statements = new ArrayList<>();
        for (String statement : sql.toString().split(";")) {
            if (statement.trim().length() > 0) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /**
     * Compares runs of digits as numbers and everything else as lower-case text.
     */
    private static int compareScriptNames(String lhs, String rhs) {
        String[] lParts = lhs.toLowerCase(Locale.US).split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        String[] rParts = rhs.toLowerCase(Locale.US).split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        for (int i = 0; i < Math.min(lParts.length, rParts.length); i++) {
            int res;
            if (Character.isDigit(lParts[i].charAt(0)) && Character.isDigit(rParts[i].charAt(0))) {
                res = Long.compare(Long.parseLong(lParts[i]), Long.parseLong(rParts[i]));
            } else {
                res = lParts[i].compareTo(rParts[i]);
            }
            if (res != 0) {
                return res;
            }
        }
        return lParts.length - rParts.length;
    }
}
