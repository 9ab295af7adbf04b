/*
 * Base SQLite helper on DbSchemaEvolution: the public constructor opens onepassword.db, and
 * subclasses use the protected one to open other database files. It also holds table names, asset
 * folder paths and name/version pairs for the three databases. runScripts applies the alter
 * scripts from the assets folder that match a database's prefix, skips those already recorded in
 * the alter log, and returns a text report.
 */
package com.landeria.onepassword.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;
import java.util.Locale;

public class DbHelper extends DbSchemaEvolution {
	public static final String            ITEM_OPV_TABLE              = "items";
	public static final String            FOLDERS_OPV_TABLE           = "folders";
	
	public static final String            LICENSE_TABLE                  = "license";
	public static final String            ITEM_TABLE                     = "item";
	public static final String            PROFILE_TABLE                  = "profiles";
	public static final String			  ENCRKEY_TABLE                  = "encryptionKey";
	public static final String            EXTKEY_TABLE			         = "externalKey";

	/**
	 * Logs successfully executed alter scripts here
	 */
	public static final String ALTERLOG  = "alterlog";
	
	public static final String DATABASE_PATH        = "database";
	public static final String CREATE_PATH          = DATABASE_PATH + "/create";
	public static final String ALTER_PATH           = DATABASE_PATH + "/alter";
	public static final String VIEW_PATH             = DATABASE_PATH + "/view";

	public interface Database {
		String DATABASE_NAME    = "onepassword.db";
		int    DATABASE_VERSION = 11;
	}

	public interface DatabaseB5 {
		String DATABASE_NAME    = "B5.db";
		int    DATABASE_VERSION = 11;
	}

	public interface DatabaseAutofillPreview {
		String DATABASE_NAME    = "autofill_preview.db";
		int    DATABASE_VERSION = 1;
	}

	public DbHelper( Context ctx ) {
		this(ctx, Database.DATABASE_NAME, Database.DATABASE_VERSION);
		setAutoDropViews( true );
	}
	
	protected DbHelper( Context ctx, String databaseName, int databaseVersion ) {
		super(ctx, databaseName, null, databaseVersion);
		setAutoDropViews( true );
	}
	
	@Override
	protected String getViewNameFromScriptName( String scriptName ) {
		String ret = null;
		String tmp = scriptName.toLowerCase( Locale.US );
		
		if( tmp.startsWith( "v_" ) && tmp.endsWith( ".sql" ) )
			ret = tmp.replaceAll( "[.]sql$", "" );
		
		return ret;
	}

	protected String runScripts(SQLiteDatabase db, String dbName) throws IOException, SQLiteException {
		String prefix;
		String result = null;

		// This is a reference comparison: it matches when callers pass the same constant (equal
		// literals are interned), but a name built at run time, or the main database name, returns
		// null and runs nothing.
		if (dbName == DatabaseAutofillPreview.DATABASE_NAME) {
			result = "AfPreview DB check (ver:" + DatabaseAutofillPreview.DATABASE_VERSION + ") : ";
			prefix = "autofill_";
		} else if (dbName == DatabaseB5.DATABASE_NAME) {
			result = "B5 DB check (ver:" + DatabaseB5.DATABASE_VERSION + ") : ";
			prefix = "b5_";
		} else {
			return null;
		}

		// If script is already run, we won't run it again
		String[] alterScripts = sortScripts(mAssetManager.list(ALTER_PATH));
		String alterScript;
		for (int i = 0; i < alterScripts.length; i++) {
			alterScript = alterScripts[i];
			// The prefix keeps each database to its own scripts, e.g. "b5_" for B5 and "autofill_"
			// for the preview database.
			if (alterScript.startsWith(prefix)) {
				String alterScriptPath = ALTER_PATH + '/' + alterScript;
				// The same path string goes to alreadyRun and saveScriptToAlterlog, so the check
				// matches what was recorded.
				if (!alreadyRun(db, alterScriptPath)) {
					result += "\nRunning " + alterScript + "...";
					runScript(db, ALTER_PATH + '/' + alterScript);
					result += " Done.\n" + saveScriptToAlterlog(db, alterScriptPath);
				} else {
					// Lists an already-applied script by its short name, e.g. "b5_003.sql" becomes
					// "003 | ".
					result += alterScript.replace(prefix, "").replace(".sql","") + " | ";
				}
			}
		}
		return result;
	}
}
