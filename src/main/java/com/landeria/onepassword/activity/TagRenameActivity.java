/*
 * Dialog that edits a tag name and returns the trimmed name to the caller. The current name from
 * the intent is prefilled and selected on focus. The OK button and the Enter key both lead to
 * updateTag, which either finishes with KEY_NEW_TAG_NAME and RESULT_OK or shows a toast and stays
 * open when the name is blank. The uuid list and vault uuid from the intent are only kept for the
 * getters.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landeria.onepassword.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity to handle Tag Rename Dialog.
 */
public class TagRenameActivity extends AbstractActivity {

    public static final String KEY_CURRENT_TAG_NAME = "current_tag_name";
    public static final String KEY_NEW_TAG_NAME = "new_tag_name";

    private EditText mTagName;
    private List<String> mUuids;
    private String mVaultB5Uuid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tag_rename_activity);

        Intent intent = getIntent();
        mUuids = (ArrayList<String>) intent.getSerializableExtra("SELECTED_ITEM_UUID");
        mTagName = (EditText) findViewById(R.id.tag_name_edit);
        // append leaves the cursor after the prefilled name.
        mTagName.append(intent.getStringExtra(TagRenameActivity.KEY_CURRENT_TAG_NAME));
        mTagName.setSelectAllOnFocus(true);

        mVaultB5Uuid = intent.hasExtra("VAULT_UUID") ? intent.getStringExtra("VAULT_UUID") : null;

        mTagName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionCode, KeyEvent keyEvent) {
                if (ActivityHelper.isEditorActionEnterKey(actionCode, keyEvent)) {
                    updateTag();
                }
                // Returning true consumes every editor action, not only Enter, so the editor's
                // default action handling never runs.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The keyboard is requested on every resume, including a return from the background.
        ActivityHelper.showKeyboard(this);
    }

    // ================ Action Handlers ================

    public void doClick(View v) {
        if (v.getId() == R.id.OkBtn) {
            updateTag();
        } else {
            finish();
        }
    }

    private void updateTag() {
        String newTagName = mTagName.getText().toString();
        if (newTagName != null) {
            newTagName = newTagName.trim();
        }

        // A name made only of spaces trims to an empty string; for example, "   " shows the toast
        // and the dialog stays open.
        if (!TextUtils.isEmpty(newTagName)) {
            Intent result = new Intent().putExtra(KEY_NEW_TAG_NAME, newTagName);
            setResult(RESULT_OK, result);
            finish();
        } else {
            ActivityHelper.showToast(this, getString(R.string.tag_not_set_toast));
        }
    }


    // ================ Getters/Setters ================

    public List<String> getUuids() {
        return mUuids;
    }

    public String getVaultB5Uuid() {
        return mVaultB5Uuid;
    }

}
