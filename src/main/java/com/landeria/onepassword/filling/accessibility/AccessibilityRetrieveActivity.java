/*
 * Shows logins that match the requesting app or site and returns the chosen login's data through
 * the caller's ResultReceiver. onCreate reads the package name and URL from the filling bundle and
 * picks the header label. The matching list is rebuilt from those two fields in onResume once the
 * app is unlocked, and again after a sync that asks for a list refresh. The search and create-new
 * actions forward the bundle and receiver to AccessibilitySearchActivity or
 * AccessibilityNewItemActivity and then finish this screen. Cancellation and errors send
 * RESULT_CANCELED with no data.
 */
package com.landeria.onepassword.filling.accessibility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingRetrieveActivity;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.sync.result.SyncResult;

public class AccessibilityRetrieveActivity extends FillingRetrieveActivity {
    /**
     * Package name and URL are kept so onResume and onSyncCompleted can rebuild the matching list
     * without rereading the intent.
     */
    private String mPackageName;
    private String mUrlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle fillingData = intent.getBundleExtra("fillingData");
        // Without the bundle there is no app or URL to match against, so the caller gets
        // RESULT_CANCELED.
        if (fillingData == null) {
            finishWithNoResult();
            return;
        }
        mPackageName = fillingData.getString("packageName");
        mUrlString = fillingData.getString("urlString");
        // A known browser with a non-empty URL shows the naked domain; otherwise the header shows
        // the app name from the package name.
        String clientName =
            (KnownBrowsers.isAccessibilityBrowser(this, mPackageName) && !TextUtils.isEmpty(mUrlString)) ?
                XplatformUtils.INSTANCE.getNakedDomainForUrl(mUrlString) :
                FillingUtils.getAppNameFromPackageName(this, mPackageName);

        setShowSearch(true);
        setClientAppName(clientName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the app is locked the list is left as is; the next onResume fills it.
        if (FillingUtils.isAppLocked()) {
            //Wait until app is unlocked to continue
            return;
        }
        // Refresh
        setMatchingLogins(AutofillUtils.getMatchingLogins(this, false, mPackageName, mUrlString, this));
        refreshUI();
    }

    @Override
    public void onActionClicked(Enumerations.AutofillActionType actionType) {
        // Action types other than SEARCH and CREATE_NEW_ITEM leave activityClass null and are
        // ignored.
        Class activityClass = null;
        if (actionType == Enumerations.AutofillActionType.SEARCH) {
            activityClass = AccessibilitySearchActivity.class;
        } else if (actionType == Enumerations.AutofillActionType.CREATE_NEW_ITEM) {
            activityClass = AccessibilityNewItemActivity.class;
        }

        if (activityClass != null) {
            Intent searchIntent = new Intent(AccessibilityRetrieveActivity.this, activityClass);
            searchIntent.putExtra("fillingData", getIntent().getBundleExtra("fillingData"));
            searchIntent.putExtra("resultReceiver", (Parcelable) getIntent().getParcelableExtra("resultReceiver"));
            // FLAG_ACTIVITY_FORWARD_RESULT together with the forwarded receiver lets the next
            // screen answer the original caller after this one finishes.
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(searchIntent);
            finish();
        }
    }

    @Override
    public void onItemSelected(GenericItem selectedItem) {
        super.onItemSelected(selectedItem);

        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        // A null selection sends RESULT_CANCELED with the unchanged bundle. Without a receiver,
        // the activity just finishes.
        if (resultReceiver != null) {
            Bundle fillData = intent.getBundleExtra("fillingData");
            int resultCode = RESULT_CANCELED;
            if (selectedItem != null) {
                FillingUtils.putItemDataInBundle(AccessibilityRetrieveActivity.this, fillData, selectedItem);
                resultCode = RESULT_OK;
            }
            resultReceiver.send(resultCode, fillData);
        }
        finish();
    }

    @Override
    protected void onUserCanceled() {
        finishWithNoResult();
    }

    @Override
    protected void onErrorOccurred() {
        finishWithNoResult();
    }

    @Override
    protected void onSyncCompleted(SyncResult syncResult) {
        if (syncResult.refreshListView()) {
            // The scroll position is saved before the list is replaced and restored afterwards, so
            // a background sync does not jump the user back to the top.
            final int scrolledPosition = getScrollPosition();
            setMatchingLogins(AutofillUtils.getMatchingLogins(AccessibilityRetrieveActivity.this, false, mPackageName, mUrlString, AccessibilityRetrieveActivity.this));
            refreshUI();
            setScrollPosition(scrolledPosition);
        }
    }

    /**
     * Sends RESULT_CANCELED with a null bundle when a receiver exists, then finishes.
     */
    private void finishWithNoResult(){
        Intent intent = getIntent();
        ResultReceiver resultReceiver = intent.getParcelableExtra("resultReceiver");
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_CANCELED, null);
        }
        finish();
    }
}
