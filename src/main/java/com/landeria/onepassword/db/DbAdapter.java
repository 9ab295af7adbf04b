package com.landeria.onepassword.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.landeria.onepassword.mgr.RecordMgrAutofillPreview;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.IOException;

public class DbAdapter {

    private static DbAdapter mDbAdapter = null;

	private Context                  mContext;
	private SQLiteDatabase           mDb;
    private final DbHelper          mDbHelper;
	private RecordMgrOpv             mRecordMgr;

	private SQLiteDatabase           mDbB5;
	private final DBHelperB5        mDbHelperB5;
	private RecordMgrB5              mRecordMgrB5;

	private SQLiteDatabase           mDbAutofillPreview;
	private final DbHelperAutofillPreview   mDBHelperAutofillPreview;
	private RecordMgrAutofillPreview mRecordMgrAutofillPreview;


    /**
     * Only the main connection's state is checked here; a closed B5 or preview connection alone
     * does not cause a rebuild.
     */
    public static DbAdapter getDbAdapter( Context ctx ) throws SQLiteException {
        if (mDbAdapter == null || !mDbAdapter.isOpen()) {
            mDbAdapter = new DbAdapter(ctx.getApplicationContext());
            mDbAdapter.open();
            mDbAdapter.mDbB5.getVersion();
			// SQLite foreign key enforcement is off by default and set per connection, so it has
			// to be turned on after each open.
			mDbAdapter.mDb.execSQL("PRAGMA foreign_keys=ON");
            mDbAdapter.mDbB5.execSQL("PRAGMA foreign_keys=ON");

			mDbAdapter.mDbAutofillPreview.execSQL("PRAGMA foreign_keys=ON");

            mDbAdapter.mDbB5.execSQL("PRAGMA count_changes = OFF");
            mDbAdapter.mDbB5.execSQL("PRAGMA temp_store = MEMORY");
            mDbAdapter.mDbB5.execSQL("PRAGMA count_changes = OFF");
            mDbAdapter.mDbB5.execSQL("PRAGMA read_uncommitted = 1");

			mDbAdapter.mDbAutofillPreview.execSQL("PRAGMA count_changes = OFF");
			mDbAdapter.mDbAutofillPreview.execSQL("PRAGMA temp_store = MEMORY");
			mDbAdapter.mDbAutofillPreview.execSQL("PRAGMA count_changes = OFF");
			mDbAdapter.mDbAutofillPreview.execSQL("PRAGMA read_uncommitted = 1");

            LogUtils.logMsg("CREATED DB ADAPTER");
        }
        // Replaced on every call, even when the instance is reused, so managers handed out later
        // get the most recent caller's context.
        mDbAdapter.mContext = ctx;
        return mDbAdapter;
    }

    public static void closeDbAdapter( Context ctx ) {
        if (mDbAdapter != null) {
            mDbAdapter.close();
            mDbAdapter = null;
        }
    }

    /**
     * Only creates the helpers; no database is opened until open() runs.
     */
    DbAdapter( Context ctx ) {
		mDbHelper = new DbHelper(ctx);
		mDbHelperB5 = new DBHelperB5(ctx);
		mDBHelperAutofillPreview = new DbHelperAutofillPreview(ctx);
    }

    /**
     * Opens the databases for writing and creates the associated record managers.
     * 
     * @throws SQLiteException
     *             if a database cannot be opened
     */
    private void open() throws SQLiteException {
		// If a later getWritableDatabase call throws, handles opened earlier stay assigned; the
		// record managers are created only after all three connections are open.
		try {
			mDb = mDbHelper.getWritableDatabase();

			mDbB5 = mDbHelperB5.getWritableDatabase();

			mDbAutofillPreview = mDBHelperAutofillPreview.getWritableDatabase();

			// Set DB on the associated RecordMgr
			mRecordMgr = new RecordMgrOpv(mDb);

			mRecordMgrB5 = new RecordMgrB5(mDbB5);

			mRecordMgrAutofillPreview = new RecordMgrAutofillPreview(mDbAutofillPreview);
		} catch (SQLiteException ex) {
			LogUtils.logMsg("cannot open database for writing :" + Utils.getExceptionName(ex));
			throw ex;
		}
    }
    
    private boolean inTransaction() {
        return mDb != null && mDb.inTransaction();
    }
    
    /**
     * Reports only the main connection, which is what getDbAdapter uses to decide whether to
     * reopen.
     */
    private boolean isOpen() {
        return (mDb != null && mDb.isOpen());
    }

    private void close() {
		if (mDb != null) {
			mDb.close();
		}

		if (mDbB5 != null) {
			mDbB5.close();
		}

		if (mDbAutofillPreview != null) {
			mDbAutofillPreview.close();
		}

        // After this, getRecordMgr and getRecordMgrB5 need a reopened adapter, since they call
        // setContext on the nulled managers.
        mDb = null;
        mRecordMgr = null;
        mDbB5 = null;
        mRecordMgrB5 = null;
        mDbAutofillPreview = null;
        mRecordMgrAutofillPreview = null;

        LogUtils.logMsg("DESTROYED DB ADAPTER");
    }

    public SQLiteDatabase db() {
        return mDb;
    }

    public RecordMgrOpv getRecordMgr() {
        mRecordMgr.setContext( mContext );

        return mRecordMgr;
    }

	public RecordMgrB5 getRecordMgrB5() {
		mRecordMgrB5.setContext( mContext );

		return mRecordMgrB5;
	}

	/**
	 * Unlike the other getters, this reopens when its manager is null; open() reassigns all three
	 * connections and managers, not just the preview one.
	 */
	public RecordMgrAutofillPreview getRecordMgrAutofillPreview() {
		if (mRecordMgrAutofillPreview == null) {
			open();
		}
		mRecordMgrAutofillPreview.setContext( mContext );

		return mRecordMgrAutofillPreview;
	}

	public String runB5Scripts() throws IOException {
		return mDbHelperB5.runB5Scripts(mDbB5);
	}

	public String runAutofillPreviewScripts() throws IOException {
		return mDBHelperAutofillPreview.runAutofillPreviewScripts(mDbAutofillPreview);
	}
}
