/*
 * Opens autofill_preview.db through the shared helper and applies only the "autofill_" alter
 * scripts; runScripts recognises this database because the DatabaseAutofillPreview.DATABASE_NAME
 * constant itself is passed.
 */
package com.landeria.onepassword.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class DbHelperAutofillPreview extends DbHelper {
    public DbHelperAutofillPreview(Context context) {
        super(context, DatabaseAutofillPreview.DATABASE_NAME, DatabaseAutofillPreview.DATABASE_VERSION);
    }

    public String runAutofillPreviewScripts(SQLiteDatabase db) throws IOException, SQLiteException {
        return runScripts(db, DatabaseAutofillPreview.DATABASE_NAME);
    }
}
