/*
 * Dialog that asks for a folder name and reports the outcome through FolderNameDialogListener. The
 * two-argument constructor sets up create mode; the four-argument one builds on it and, given a
 * non-empty uuid, switches to edit mode with the old name filled in and selected. OK, Cancel and
 * any other dismissal all end in dismiss(), which reads a shared flag so the listener gets one
 * callback per dismissal: onNameSet from OK, onDialogCancelled otherwise.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.app.Dialog;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.Utils;

public class SetFolderNameDialog extends Dialog {
    private EditText                    mFolderName;
    private String                      mFolderUuid;
    private FolderNameDialogListener    mFolderNameDialogListener;
    private String                      mFolderNameOrig;
    /**
     * Set just before a button-driven dismiss so dismiss() sends no second callback; reset to
     * false afterward so a reshown dialog starts clean.
     */
    private boolean                     mListenerNotified;


    public interface FolderNameDialogListener {
        void onNameSet(String folderName, String folderUuid);
        void onDialogCancelled();
    }


    public SetFolderNameDialog(final Activity activity, FolderNameDialogListener folderNameDialogListener) {
        super(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_folder_name_dialog);

        mFolderName = (EditText) findViewById(R.id.folderName);

        mFolderNameDialogListener = folderNameDialogListener;

        findViewById(R.id.OkBtnPanel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderNameText = mFolderName.getText().toString();
                // An empty name is ignored: OK does nothing and the dialog stays open.
                if (!TextUtils.isEmpty(folderNameText)) {
                    // In edit mode an unchanged name is also ignored, e.g. original "Bank" with
                    // text "Bank" keeps the dialog open with no callback.
                    if(TextUtils.isEmpty(mFolderNameOrig) || !folderNameText.equals(mFolderNameOrig)){
                        // In create mode mFolderUuid is null, and the listener receives that null
                        // as folderUuid.
                        mFolderNameDialogListener.onNameSet(mFolderName.getText().toString(), mFolderUuid);
                        mListenerNotified = true;
                        dismissDialog(activity);
                    }
                }
            }
        });

        findViewById(R.id.CancelBtnPanel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFolderNameDialogListener.onDialogCancelled();
                mListenerNotified = true;
                dismissDialog(activity);
            }
        });

        mFolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard to show whenever the name field gains focus.
                if(hasFocus)
                    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }


    public SetFolderNameDialog(final Activity activity, FolderNameDialogListener folderNameDialogListener, String folderUuid, String folderName) {
        this(activity, folderNameDialogListener);

        // A null or empty uuid leaves the dialog in create mode and ignores folderName entirely.
        if(!TextUtils.isEmpty(folderUuid)) {
            mFolderNameOrig = folderName;
            mFolderName.setText(folderName);
            mFolderUuid = folderUuid;
            ((TextView) findViewById(R.id.dialogTitle)).setText(R.string.EditFolderLbl);

            CharSequence text = mFolderName.getText();
            if (text != null){
                // Selects the whole prefilled name so typing replaces it.
                Selection.setSelection((Spannable) text, 0, text.length());
            }

        }
    }


    private void dismissDialog(final Activity activity) {
        // Keyboard hiding is scheduled 100 ms later, while dismiss() runs right after scheduling.
        Utils.delayAction(new Runnable() {
            public void run() {
                ActivityHelper.hideKeyboard(activity);
            }
        }, 100);
        dismiss();
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // A dismissal not started by OK or Cancel, such as the back button or a touch outside, is
        // reported as a cancel.
        if (!mListenerNotified)
            mFolderNameDialogListener.onDialogCancelled();
        mListenerNotified = false;
    }
}
