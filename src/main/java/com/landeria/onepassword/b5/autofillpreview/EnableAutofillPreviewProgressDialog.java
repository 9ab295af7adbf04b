/*
 * Shows a progress dialog while an EnableAutofillPreviewTask, started from the constructor on the
 * thread pool executor, turns the feature on; when the task ends, onActionStops shows success or
 * error text, sets the switch and the saved preference to the outcome and writes the collected
 * messages to the app log file.
 */
package com.landeria.onepassword.b5.autofillpreview;

import android.content.Context;
import android.os.AsyncTask;

import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.CustomProgressDialog;
import com.landeria.onepassword.support.Utils;

public class EnableAutofillPreviewProgressDialog extends CustomProgressDialog {

    SwitchPreference mSwitchPreference;

    public EnableAutofillPreviewProgressDialog(Context context, SwitchPreference switchPreference) {
        super(context);
        mSwitchPreference = switchPreference;

        this.setTitle(R.string.enable_autofill_preview_dialog_title);
        new EnableAutofillPreviewTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onActionStops(boolean isSuccess) {
        if(isSuccess) {
            finishWithSuccess(mContext.getString(R.string.enable_autofill_preview_success));
        } else {
            switchToErrorMode(mContext.getString(R.string.enable_autofill_preview_error));
        }

        // A failed run leaves the switch off and removes the feature flag and pending ids.
        mSwitchPreference.setChecked(isSuccess);
        AutofillPreviewPreferenceMgr.saveAutofillPreviewPref(mContext, isSuccess);

        Utils.saveAppLogToFile(mContext, mDRMsgs.toString());
    }
}
