/*
 * Row of single-digit numeric fields for entering a code one character at a time. Normally only
 * one field is enabled: typing a digit enables and focuses the next field and disables the current
 * one. Delete on an empty field steps back and clears the previous field. Multi-character input is
 * split so each field keeps one character and passes the rest on. When the last field gets a
 * character, the concatenated text of all fields goes to the listener after a short delay.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class MultiEntryPanel extends LinearLayout {

    private final int mNoOfFields;
    private List<EditText> mFieldList;
    /**
     * Set only by the three-argument constructor; the layout constructor leaves it null, and
     * completion is then ignored.
     */
    private MultiEntryListener mMultiEntryListener;

    public interface MultiEntryListener {
        public void onDataEntryComplete(String enteredText);
    }

    public MultiEntryPanel(final Context context, int numberOfFields, MultiEntryListener listener) {
        super(context);
        mMultiEntryListener = listener;
        mNoOfFields = numberOfFields;
        init();
    }

    public MultiEntryPanel(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from a layout, the panel always has six fields.
        mNoOfFields = 6;
        init();
    }

    private void init() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.material_double_vertical_margin);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);

        mFieldList = new ArrayList<>();
        removeAllViews();
        // Index of the field followed by an extra right margin, which splits the row into groups.
        // Six fields give 2, so the gap comes after the third; five give 1, so two then three; one
        // gives -1, so there is no gap.
        int middleField = (mNoOfFields / 2) - 1;
        for (int i = 0; i < mNoOfFields; i++) {
            SingleEditText editText = new SingleEditText(getContext(), i == middleField);
            // Overrides the color set in the SingleEditText constructor.
            editText.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.setup_screen_color_text_primary));
            // Only the first field starts enabled. With a single field the else-if is skipped, so
            // that field keeps IME_ACTION_NEXT instead of DONE.
            if (i == 0) {
                editText.setEnabled(true);
            } else if (i == mNoOfFields - 1) {
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            addView(editText);
            mFieldList.add(editText);
        }
    }

    public void requestFocusOnFirstField() {
        if (!mFieldList.isEmpty()) {
            mFieldList.get(0).requestFocus();
        }
    }

    /**
     * Restores the starting state: every field empty and only the first enabled. Emptying fires
     * each text watcher with length 0, which does nothing.
     */
    public void clearText() {
        for (int i = 0; i < mFieldList.size(); i++) {
            EditText editText = mFieldList.get(i);
            editText.setText("");
            editText.setEnabled(i == 0);
        }
    }

    private void goToNextField(EditText currentField) {
        if (!mFieldList.isEmpty()) {
            int currentPos = mFieldList.indexOf(currentField);
            if (currentPos >= 0 && (currentPos < mFieldList.size() - 1)) {
                mFieldList.get(currentPos + 1).setEnabled(true);
                mFieldList.get(currentPos + 1).requestFocus();
                currentField.setEnabled(false);
            } else if (currentPos == mFieldList.size() - 1) {
                // Code has been entered
                Utils.delayAction(new Runnable() {
                    @Override
                    public void run() {
                        // getText is read when the delayed action runs, so it reflects the fields
                        // at that moment; the last field stays enabled.
                        if (mMultiEntryListener != null) {
                            mMultiEntryListener.onDataEntryComplete(getText());
                        }
                    }
                }, 200);
            }
        }
    }

    private void goToPreviousField(EditText currentField) {
        if (!mFieldList.isEmpty()) {
            int currentPos = mFieldList.indexOf(currentField);
            // On the first field nothing happens. The previous field is emptied so the delete
            // effectively erases its digit.
            if (currentPos > 0) {
                EditText prevField = mFieldList.get(currentPos - 1);
                prevField.setEnabled(true);
                prevField.setText("");
                prevField.requestFocus();
                currentField.setEnabled(false);
            }
        }
    }

    /**
     * Concatenates the field contents in list order, which is also left-to-right order.
     */
    private String getText() {
        StringBuilder text = new StringBuilder();
        for (EditText editText : mFieldList) {
            text.append(editText.getText());
        }
        return text.toString();
    }

    /**
     * Inner class so each field can reach the panel's field list and navigation methods.
     */
    private class SingleEditText extends AppCompatEditText {
        SingleEditText(Context context, boolean isMiddleField) {
            super(context);
            setTextColor(ContextCompat.getColor(context, R.color.multi_entry_text_color));
            setGravity(Gravity.CENTER);
            setInputType(InputType.TYPE_CLASS_NUMBER);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_extraLarge));
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
            setEnabled(false);
            LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.multi_entry_edittext_width),
                    LayoutParams.WRAP_CONTENT);
            if (isMiddleField) {
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.material_horizontal_margin);
            }
            setLayoutParams(layoutParams);
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // One character moves focus on; length 0, as after clearing, takes no action.
                    if (editable.length() == 1) {
                        goToNextField(SingleEditText.this);
                    } else if (editable.length() > 1) {
                        // Spread pasted text over the following fields
                        int i = mFieldList.indexOf(SingleEditText.this);
                        // setText re-enters this watcher with one character, which advances focus.
                        // The remainder then goes into the next field, whose watcher splits it
                        // again. Pasting 123456 into the first of six fields leaves one digit per
                        // field, and the final 6 triggers completion. In the last field the extra
                        // characters are dropped.
                        setText(String.valueOf(editable.charAt(0)));
                        if (i < mFieldList.size() - 1 && editable.length() > 1) {
                            mFieldList.get(i + 1).setText(editable.subSequence(1, editable.length()).toString());
                        }
                    }
                }
            });
            setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    EditText editText = (EditText) view;
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only key-down of delete on an already empty field moves back; otherwise
                        // delete just erases this field's digit.
                        if ((i == KeyEvent.KEYCODE_DEL) && editText.getText().length() == 0) {
                            goToPreviousField(SingleEditText.this);
                        }
                    }
                    // Returning false leaves the key to default handling, so the delete still acts
                    // on the text.
                    return false;
                }
            });
        }
    }
}
