package com.landeria.onepassword.filling;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.adapter.FillingItemListAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * Base for saving a login entered for an app or site. It either lists the matching logins after a
 * "save as a new login" row, so the credentials can go into one of them, or shows the new login's
 * title and vault. Subclasses pass the filling data (username, password, package name, url) with
 * setFillingData and are told the outcome through onSaveSucceeded or onSaveRefused.
 */
public abstract class FillingSaveActivity extends FillingBaseActivity implements RichIconCache.Callback, View.OnClickListener {
    /**
     * True while the list of matching logins, headed by the "save as a new login" row, is offered.
     * False once the user chose to save a new login.
     */
    protected boolean mShowSaveAsNewItemRow = true;

    private Bundle mFillingData;
    private List<GenericItemBase> mMatchingLogins;
    private String mInitialVaultUuid;
    private String mDefaultTitle;

    /**
     * Vault uuids offered for saving, in spinner order; PRIMARY_VAULT_SAVING_UUID is the primary
     * vault.
     */
    private List<String> mVaultUuids = new ArrayList<>();

    //UI
    private TextView mHeaderText;
    private ListView mListView;
    private View mNewItemDetails;
    private EditText mTitleEdit;
    private Spinner mVaultSpinner;
    private Button mSaveBtn;
    private FillingItemListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filling_save_activity);

        mHeaderText = (TextView) findViewById(R.id.headerText);
        mListView = (ListView) findViewById(R.id.list);
        mNewItemDetails = findViewById(R.id.new_item_details);
        mTitleEdit = (EditText) findViewById(R.id.item_title);
        mVaultSpinner = (Spinner) findViewById(R.id.vault_spinner);

        mSaveBtn = (Button) findViewById(R.id.action_button);
        mSaveBtn.setText(R.string.filling_save_btn);
        mSaveBtn.setOnClickListener(this);

        Button cancelBtn = (Button) findViewById(R.id.cancel_button);
        cancelBtn.setText(R.string.CancelBtn);
        cancelBtn.setOnClickListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter gives null for the "save as a new login" row.
                GenericItemBase item = mAdapter.getItem(position);
                if (item == null) {
                    startSaveActivityForAction(false);
                } else {
                    saveIntoMatchingLogin(item);
                }
            }
        });
    }

    /**
     * Reads "username", "password", "packageName", "urlString" and "appName", and the choices kept
     * from an earlier visit: "title", "VAULT_UUID" and "showSaveAsNewItem".
     */
    protected void setFillingData(Bundle fillingData) {
        if (fillingData == null) {
            return;
        }
        mFillingData = fillingData;
        mShowSaveAsNewItemRow = fillingData.getBoolean(FillingConstants.SHOW_SAVE_AS_NEW_ITEM, mShowSaveAsNewItemRow);

        // Sites are named by their naked domain, apps by their label.
        String urlString = fillingData.getString("urlString");
        String appName = fillingData.getString(FillingConstants.APP_NAME);
        if (!TextUtils.isEmpty(urlString)) {
            setClientAppName(XplatformUtils.INSTANCE.getNakedDomainForUrl(urlString));
        } else if (!TextUtils.isEmpty(appName)) {
            setClientAppName(appName);
        } else {
            setClientAppName(FillingUtils.getAppNameFromPackageName(this, fillingData.getString("packageName")));
        }

        mDefaultTitle = fillingData.containsKey("title") ? fillingData.getString("title") : getClientAppName();
        mTitleEdit.setText(mDefaultTitle);

        mInitialVaultUuid = fillingData.getString("VAULT_UUID");
        if (TextUtils.isEmpty(mInitialVaultUuid)) {
            mInitialVaultUuid = MyPreferencesMgr.getSavingVaultUuid(this);
        }
        if (TextUtils.isEmpty(mInitialVaultUuid)) {
            mInitialVaultUuid = FillingConstants.PRIMARY_VAULT_SAVING_UUID;
        }
    }

    protected void setShowSaveAsNewItemRow(boolean showSaveAsNewItemRow) {
        mShowSaveAsNewItemRow = showSaveAsNewItemRow;
    }

    protected void setMatchingLogins(List<GenericItemBase> matchingLogins) {
        mMatchingLogins = matchingLogins;
    }

    protected boolean hasMatchingLogins() {
        return mMatchingLogins != null && !mMatchingLogins.isEmpty();
    }

    /**
     * Shows the new login's title and vault when showNewItemDetails is true or no login matches;
     * otherwise lists the matching logins.
     */
    protected void refreshUI(boolean showNewItemDetails) {
        if (!showNewItemDetails && hasMatchingLogins()) {
            mHeaderText.setText(getString(R.string.filling_save_into_login_for_lbl, getClientAppName()));
            mAdapter = new FillingItemListAdapter(this, mMatchingLogins, mShowSaveAsNewItemRow);
            mListView.setAdapter(mAdapter);
            mListView.setVisibility(View.VISIBLE);
            mNewItemDetails.setVisibility(View.GONE);
            mSaveBtn.setVisibility(View.GONE);
        } else {
            mHeaderText.setText(getString(R.string.filling_save_new_login_for_lbl, getClientAppName()));
            refreshVaults();
            mListView.setVisibility(View.GONE);
            mNewItemDetails.setVisibility(View.VISIBLE);
            mSaveBtn.setVisibility(View.VISIBLE);
            mSaveBtn.setEnabled(!mVaultUuids.isEmpty());
        }
    }

    /**
     * Starts this screen again, with the list of matching logins (true) or with the new login's
     * details (false). The title and vault chosen so far go along; the new screen answers the
     * caller in place of this one.
     */
    protected void startSaveActivityForAction(boolean showSaveAsNewItemRow) {
        Bundle data = mFillingData != null ? new Bundle(mFillingData) : new Bundle();
        data.putBoolean(FillingConstants.SHOW_SAVE_AS_NEW_ITEM, showSaveAsNewItemRow);
        data.putString("title", getItemTitle());
        data.putString("VAULT_UUID", getSelectedVaultUuid());

        Intent intent = new Intent(this, getClass());
        intent.putExtras(getIntent());
        // Accessibility screens keep their data in the "fillingData" bundle, autofill screens in the
        // extras themselves.
        if (getIntent().hasExtra(FillingConstants.FILLING_DATA)) {
            intent.putExtra(FillingConstants.FILLING_DATA, data);
        } else {
            intent.putExtras(data);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * The title typed for the new login, or the default one (the app or site name).
     */
    protected String getItemTitle() {
        String title = mTitleEdit.getText().toString().trim();
        return TextUtils.isEmpty(title) ? mDefaultTitle : title;
    }

    /**
     * Uuid of the vault chosen for the new login; PRIMARY_VAULT_SAVING_UUID for the primary vault.
     */
    protected String getSelectedVaultUuid() {
        int position = mVaultSpinner.getSelectedItemPosition();
        if (position >= 0 && position < mVaultUuids.size()) {
            return mVaultUuids.get(position);
        }
        return mInitialVaultUuid;
    }

    protected abstract void onSaveSucceeded(GenericItem item);

    protected abstract void onSaveRefused();

    @Override
    protected void onUserCanceled() {
        onSaveRefused();
    }

    @Override
    protected void onErrorOccurred() {
        onSaveRefused();
    }

    /**
     * New logins in the primary vault need the OPVault format.
     */
    @Override
    protected boolean supportsAgilekeychainFormat() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_button) {
            saveAsNewItem();
        } else if (id == R.id.cancel_button) {
            onBackPressed();
        }
    }

    @Override
    public void onRichIconsLoaded() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveItemFinished(boolean isSuccessful, GenericItem item) {
        if (isSuccessful) {
            onSaveSucceeded(item);
        } else {
            ActivityHelper.showToast(this, R.string.autofill_save_error);
            onSaveRefused();
        }
    }

    /**
     * The primary vault (when it can take new items) and the account vaults where new items may be
     * created, keeping the current choice.
     */
    private void refreshVaults() {
        String selectedVaultUuid = mVaultUuids.isEmpty() ? mInitialVaultUuid : getSelectedVaultUuid();
        mVaultUuids.clear();
        List<String> names = new ArrayList<>();
        if (!MyPreferencesMgr.isB5OnlyMode(this) && OnePassApp.isOpvFormat() && RecordMgr.hasValidEncrKeyRec()) {
            mVaultUuids.add(FillingConstants.PRIMARY_VAULT_SAVING_UUID);
            names.add(getString(R.string.item_details_primary_vault_name));
        }
        if (AccountsCollection.hasAccounts()) {
            for (Account account : AccountsCollection.getAccounts()) {
                List<VaultB5> vaults = AccountsCollection.getAccountVaultsSorted(account);
                if (vaults == null || account.isFrozen()) {
                    continue;
                }
                for (VaultB5 vault : vaults) {
                    if (vault.canCreate()) {
                        mVaultUuids.add(vault.mUuid);
                        names.add(vault.getName() + " (" + account.mAccountName + ")");
                    }
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVaultSpinner.setAdapter(adapter);
        int index = mVaultUuids.indexOf(selectedVaultUuid);
        mVaultSpinner.setSelection(index >= 0 ? index : 0);
    }

    /**
     * A new login with the entered username and password in the chosen vault, linked to the site's
     * url or to the app's authentication domain.
     */
    private void saveAsNewItem() {
        if (mFillingData == null) {
            onSaveRefused();
            return;
        }
        String vaultUuid = getSelectedVaultUuid();
        VaultB5 vault = null;
        if (!FillingConstants.PRIMARY_VAULT_SAVING_UUID.equals(vaultUuid)) {
            vault = AccountsCollection.getVaultB5(vaultUuid);
            if (vault == null) {
                ActivityHelper.showToast(this, R.string.VaultNotFound);
                return;
            }
        }

        GenericItem item = CategoryEnum.WEB_FORM.getEnumValue();
        try {
            if (vault != null) {
                item.setB5Vault(vault);
                item.setTemplate(vault.getParent().getTemplate(Enumerations.TemplateTypesEnum.LOGIN.getUuid()));
            }
        } catch (AppInternalError e) {
            LogUtils.logMsg("Cannot prepare new login for vault " + vaultUuid + ": " + Utils.getExceptionName(e));
            ActivityHelper.showToast(this, R.string.autofill_save_error);
            return;
        }
        item.preparePropertyList();
        setPropertyValue(item, "username", mFillingData.getString("username"));
        setPropertyValue(item, "password", mFillingData.getString("password"));

        String urlString = mFillingData.getString("urlString");
        if (!TextUtils.isEmpty(urlString)) {
            List<ItemProperty> urls = new ArrayList<>();
            urls.add(GenericItemBase.getItemPropertyForDefaultUrl(null, urlString, false));
            item.setUrlPropertyList(urls);
        } else {
            AuthenticationDomain domain = AuthenticationDomain.fromPackageName(this, mFillingData.getString("packageName"));
            if (domain != null) {
                item.addAppId(getClientAppName(), getAuthType(), domain.toString());
            }
        }
        item.mTitle = getItemTitle();

        mSaveBtn.setEnabled(false);
        LogUtils.logMsg("Saving new login from filling in vault " + vaultUuid);
        saveItem(item);
    }

    /**
     * Puts the entered username and password into a matching login. A login that already holds
     * them is returned without saving.
     */
    private void saveIntoMatchingLogin(GenericItemBase itemBase) {
        if (mFillingData == null) {
            onSaveRefused();
            return;
        }
        VaultB5 vault = itemBase.getVaultB5();
        if (vault != null && vault.getParent().isFrozen()) {
            showFrozenAccountError(B5Utils.getStyledAccountString(this, R.string.openyolo_account_frozen_fill_msg, vault.getParent()),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissErrorView();
                        }
                    }, vault.getParent(), false);
            return;
        }

        GenericItem item;
        try {
            item = FillingUtils.getGenericItemFromBase(this, itemBase);
        } catch (Exception e) {
            LogUtils.logMsg("Cannot read login " + itemBase.mUuId + " for saving: " + Utils.getExceptionName(e));
            ActivityHelper.showToast(this, R.string.autofill_save_error);
            return;
        }
        if (!FillingUtils.canSaveAppId(item)) {
            ActivityHelper.showToast(this, R.string.CannotPerformOperationOnItemMsg);
            return;
        }

        boolean changed = setPropertyValue(item, "username", mFillingData.getString("username"));
        changed |= setPropertyValue(item, "password", mFillingData.getString("password"));
        if (changed) {
            saveItem(item);
        } else {
            onSaveSucceeded(item);
        }
    }

    /**
     * Returns true when the property's value changed. Empty values are not written.
     */
    private static boolean setPropertyValue(GenericItem item, String key, String value) {
        ItemProperty property = item.getPropertyForKey(key);
        if (property == null || TextUtils.isEmpty(value) || value.equals(property.getValue())) {
            return false;
        }
        property.setValue(value);
        return true;
    }

    private String getAuthType() {
        return getIntent().hasExtra(FillingConstants.FILLING_DATA) ? FillingConstants.ACCESSIBILITY_AUTH_TYPE : FillingConstants.AUTOFILL_AUTH_TYPE;
    }
}
