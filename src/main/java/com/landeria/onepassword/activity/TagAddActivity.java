/*
 * Shows every known tag so the user can choose tags for one item, then returns the resulting tag
 * set to the caller. onCreate reads the item uuid, vault uuid and the item's current tags from
 * saved state or the launching intent, then starts RetrieveTagsTask, which hands the gathered tags
 * and mItemTags to TagRecyclerViewAdapter. The task reuses the tag set cached in TagHelper when
 * there is one; otherwise it scans the items in the scope TagHelper reports and caches the union
 * if the scan succeeded. Back and the home button both return mItemTags under "tags" with
 * RESULT_OK.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.TagRecyclerViewAdapter;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.TagHelper;
import com.landeria.onepassword.support.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagAddActivity extends AbstractActivity implements TagRecyclerViewAdapter.FocusListener {

    /**
     * The item's tag set, read from the "tags" extra. The same reference is given to the adapter,
     * saved in onSaveInstanceState and returned in onBackPressed. It stays null when no bundle or
     * no such extra is present.
     */
    Set<String> mItemTags;
    private String mItemUuid;
    private String mVaultB5Uuid;

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private EditText mHidden;
    private TagRecyclerViewAdapter mTagAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the window does not close the screen, so Back or home is the only way
        // out and the result is always set.
        setFinishOnTouchOutside(false);
        setTitle("");

        setContentView(R.layout.tag_add_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Saved state wins over the intent extras, so a recreated activity keeps what
        // onSaveInstanceState wrote rather than the original launch values.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        }
        if (bundle != null) {
            mItemUuid = bundle.getString("SELECTED_ITEM_UUID");
            mVaultB5Uuid = bundle.getString("VAULT_UUID", null);
            mItemTags = (HashSet<String>) bundle.getSerializable("tags");
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressView);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(null);
        // Runs on the thread pool executor so the tag scan is not queued behind other AsyncTasks
        // on the default serial executor.
        new RetrieveTagsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Hidden one-character field that forwards Delete presses to the adapter's back-press listener
        mHidden = (EditText) findViewById(R.id.hidden);
        mHidden.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Delete is forwarded. Returning false leaves the event
                // unconsumed, so the EditText still handles it normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (mTagAdapter != null) {
                            if (mTagAdapter.getBackPressListener() != null) {
                                mTagAdapter.getBackPressListener().onBackPress();
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Clears the field after every change so it never holds text. The ready flag stops the
        // setText("") call, which fires this watcher again, from recursing.
        mHidden.addTextChangedListener(new TextWatcher() {
            boolean ready = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ready) {
                    ready = false;
                    mHidden.setText("");
                    ready = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Caps the field at one character, so at most one stray character is ever present before
        // the watcher clears it.
        InputFilter filter = new InputFilter.LengthFilter(1);
        mHidden.setFilters(new InputFilter[]{filter});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SELECTED_ITEM_UUID", mItemUuid);
        outState.putSerializable("tags", (Serializable) mItemTags);
        // The vault uuid is written only when set; onCreate reads it with a null default, so an
        // absent key restores the same null.
        if (mVaultB5Uuid != null) {
            outState.putString("VAULT_UUID", mVaultB5Uuid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("tags", (Serializable) mItemTags);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void notifyFocusReleased() {
        mHidden.requestFocus();
    }


    public String getItemUuid() {
        return mItemUuid;
    }

    public String getVaultB5Uuid() {
        return mVaultB5Uuid;
    }


    private static class RetrieveTagsTask extends AsyncTask<Void, Void, Set<String>> {
        /**
         * A weak reference keeps the task from holding a closed activity in memory. Every step
         * checks get() for null before touching views.
         */
        private WeakReference<TagAddActivity> mActivity;
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute.
         */
        private volatile boolean mFailed;

        public RetrieveTagsTask(final TagAddActivity activity) {
            super();
            mActivity = new WeakReference<TagAddActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity.get() != null) {
                mActivity.get().mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Set<String> doInBackground(final Void... params) {
            Set<String> tagSet = new HashSet<>();

            // A cached set is returned without scanning any items.
            if (TagHelper.getInstance().getTagSet() != null) {
                return TagHelper.getInstance().getTagSet();
            }

            try {
                TagAddActivity activity = mActivity.get();
                if (activity != null) {
                    List<GenericItemBase> currItems;

                    RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(activity).getRecordMgr();
                    RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(activity).getRecordMgrB5();
                    final boolean isAllVaults = TagHelper.getInstance().isAllVaults();
                    final String accountUuid = TagHelper.getInstance().getSelectedAccountUuid();

                    // Scope selection: an account uuid restricts the scan to that account's vaults
                    // and ignores the primary vault setting. Otherwise, all-vaults mode uses the
                    // vault ids and the primary flag from preferences. Otherwise, a single B5
                    // vault is scanned if TagHelper has one, or else getItemsForType(0).
                    if (isAllVaults || accountUuid != null) { // all vaults
                        int[] vaultDbIds;
                        boolean isPrimaryInAllVaults;
                        if (accountUuid != null) { //OPV: selected account
                            vaultDbIds = AccountsCollection.getAllVaultsIdsForAccount(accountUuid);
                            isPrimaryInAllVaults = false; //don't depend on primary vault
                        } else {  //OPVS/OPVD: all accounts and all vaults
                            vaultDbIds = MyPreferencesMgr.getIdsForAllVaults(activity);
                            isPrimaryInAllVaults = MyPreferencesMgr.isPrimaryInAllVaults(activity);
                        }
                        // Retrieve only relevant Items and filter out leftovers
                        currItems = ActivityHelper.getItemsForTypeAllVaults(0, "_%ALL_ITEMS%_", recordMgr, recordMgrB5, vaultDbIds, isPrimaryInAllVaults);

                    } else {
                        VaultB5 b5Vault = TagHelper.getInstance().getVault();
                        if (b5Vault != null) {
                            currItems = recordMgrB5.getItemsForTemplate(null, b5Vault);  //all items
                        } else {
                            currItems = recordMgr.getItemsForType(0);
                        }
                    }

                    if (currItems != null) {
                        // Builds the union of all item tags, and the HashSet drops duplicates; for
                        // example, items tagged {a, b} and {b, c} yield {a, b, c}.
                        for (GenericItemBase item : currItems) {
                            if (item.hasTags()) {
                                tagSet.addAll(item.getTags());
                            }
                        }
                    }
                }
            } catch (AppInternalError e) {
                // Tags collected before the error (possibly none) are still returned and shown,
                // but mFailed keeps this partial set out of the cache.
                mFailed = true;
                LogUtils.logMsg("Cannot retrieve Items for Tags: " + Utils.getStacktraceString(e));
            }

            return (tagSet);
        }

        @Override
        protected void onPostExecute(final Set<String> tags) {
            TagAddActivity activity = mActivity.get();
            // If the activity is gone, the result is dropped and is not cached either.
            if (activity != null) {
                activity.mProgressBar.setVisibility(View.GONE);
                // The result is cached only when the scan completed. Later openings then reuse it
                // instead of rescanning.
                if (!mFailed) {
                    TagHelper.getInstance().setTagSet(tags);
                }
                // The list order follows the set's iteration order; nothing here sorts it.
                activity.mTagAdapter = new TagRecyclerViewAdapter(new ArrayList<>(tags), activity.mItemTags, activity);
                activity.mRecyclerView.setAdapter(activity.mTagAdapter);
            }
        }
    }

}
