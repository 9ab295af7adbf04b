/*
 * Opens the B5 database through the shared helper, using the DatabaseB5 name and version, and
 * applies only the alter scripts whose names start with "b5_"; the table names are plain string
 * constants for other code to use.
 */
package com.landeria.onepassword.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class DBHelperB5 extends DbHelper {
    public static final String ACCOUNT_TABLE                    = "accounts";
    public static final String CATEGORIES_TABLE                 = "categories";
    public static final String ITEM_B5_TABLE                    = "items";
    public static final String ITEM_USAGE_TABLE               = "item_usage";

    public static final String VAULTS_TABLE                  = "vaults";
    public static final String KEYSETS_TABLE                  = "keysets";
    public static final String VAULT_ACCESS_TABLE                  = "vault_access";

	public DBHelperB5(Context context) {

		super(context, DatabaseB5.DATABASE_NAME, DatabaseB5.DATABASE_VERSION);
	}

	/**
	 * Passes the DatabaseB5.DATABASE_NAME constant itself, because runScripts picks the script
	 * prefix by reference comparison.
	 */
	public String runB5Scripts(SQLiteDatabase db) throws IOException, SQLiteException {
		return runScripts(db, DatabaseB5.DATABASE_NAME);
	}
}
