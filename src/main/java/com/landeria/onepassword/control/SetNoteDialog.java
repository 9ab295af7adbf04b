/*
 * Shows a note under a header in a dialog that fills the screen, and reports the outcome to a
 * listener. OK passes the current text to onNoteSet and Cancel calls onDialogCancelled; both then
 * dismiss the dialog. The listener also supplies the Context used to build it. Editable mode opens
 * the soft keyboard. Read-only mode hides the Cancel panel, blocks typing, hides the cursor and
 * copies the note to the clipboard on a long press.
 */
package com.landeria.onepassword.control;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;

public class SetNoteDialog extends Dialog {
    /**
     * getContext is called inside the constructor, so the listener must already have a usable
     * context when the dialog is created.
     */
    public interface SetNoteDialogListener {
        public void onNoteSet(String noteValue);
        public void onDialogCancelled();
        public Context getContext();
    }

    EditText mNoteEditText;
    SetNoteDialogListener mNoteDialogListener;
    View mCancelBtnPanel;

    public SetNoteDialog(SetNoteDialogListener listener, final boolean isEditable, String note, String header) {
        // A null listener throws NullPointerException here, before any field is set.
        super(listener.getContext(), android.R.style.Theme_Holo_Light_Dialog);

        // This must come before setContentView, because Android refuses window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_note_dialog);

        findViewById(R.id.btns_panel).setVisibility(View.VISIBLE);
        mNoteDialogListener = listener;

        mNoteEditText = (EditText)findViewById(R.id.noteFld);


        TextView headerFld = (TextView)findViewById(R.id.headerFld);
        headerFld.setText(header);

        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click other than OkBtnPanel counts as a cancel; CancelBtnPanel is the only
                // other view given this listener. The dialog is dismissed even when there is no
                // listener.
                if (mNoteDialogListener != null) {
                    if (v.getId() == R.id.OkBtnPanel) {
                        mNoteDialogListener.onNoteSet(mNoteEditText.getText().toString());
                    } else {
                        mNoteDialogListener.onDialogCancelled();
                    }
                }
                dismiss();
            }
        };
        // A null or empty note leaves the field with whatever text the layout gives it.
        if (!TextUtils.isEmpty(note)) {
            mNoteEditText.setText(note);
        }

        // MATCH_PARENT on both sides makes the dialog fill the window instead of wrapping its
        // content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        findViewById(R.id.OkBtnPanel).setOnClickListener(buttonListener);
        mCancelBtnPanel = findViewById(R.id.CancelBtnPanel);
        mCancelBtnPanel.setOnClickListener(buttonListener);
        if (isEditable) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView cancelBtn = (TextView)mCancelBtnPanel.findViewById(R.id.CancelBtn);
            cancelBtn.setText(R.string.CancelBtn);
        } else {
            mCancelBtnPanel.setVisibility(View.GONE);
            // read-only: accept no key input
            mNoteEditText.setKeyListener(new NumberKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_NULL;
                }

                @Override
                protected char[] getAcceptedChars() {
                    return new char[0];
                }
            });

            mNoteEditText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Text is copied only when the field is not empty. Returning true consumes the
                    // long press, so the default selection handling does not start.
                    if (!isEditable && !TextUtils.isEmpty(mNoteEditText.getText())) {
                        ActivityHelper.copyValueToClipboard(getContext(), mNoteEditText.getText().toString());
                    }
                    return true;
                }
            });
            mNoteEditText.setCursorVisible(false);
        }
    }
}
