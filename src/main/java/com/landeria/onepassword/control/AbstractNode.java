/*
 * Base row for item detail fields. It inflates a given layout into itself, appends itself to the
 * parent panel and binds label, value, delimiter and delete-icon views by id. It then fills them
 * from an ItemProperty and registers itself as that property's delete listener. setEnabled(true)
 * puts the row in edit mode: the data panel loses its click handlers and the label may become
 * editable. setEnabled(false) is view mode: a click opens a popup menu and a long click copies or
 * drags the value. The popup's entries are chosen by the concrete subclass type in
 * configurePopupMenu, and clicks on them go to processPopupMenuItemClick.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations.PopupMenuEnum;
import com.landeria.onepassword.filling.FillingNewItemActivity;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.support.Utils;

/**
 * Common functionality for all item detail fields (TextView, EditText, ImageView etc.)
 * Assumption: any descendant is inflated in the same Parent linear layout
 */
abstract public class AbstractNode extends LinearLayout implements ItemProperty.OnDeleteListener {

    /**
     * Used for the collapse on delete here and for the expand animation in AddWebsiteControl. It
     * is public and not final, so changing it alters every node's animation.
     */
    public static int DEFAULT_ANIMATION_DURATION = 250;  // 250 ms

    /**
     * Field label. It can be edited only for properties that allow it and only on the item detail screen.
     */
    protected TextView mLabelView;

    /**
     * May be null when the inflated layout has no R.id.data view; most methods check for this, but
     * setHint, setText, getText, setInputType and setOnEditorActionListener require it to exist.
     */
    protected TextView mDataView;
    protected View mDelimiter;
    protected View mLabelDelimiter;
    protected ImageView mDeletePropertyIcon;
    protected PopupMenu mPopupMenu;
    protected OnClickListener mOnClickListener;
    protected OnLongClickListener mOnLongClickListener;
    /**
     * May be null, as AddWebsiteControl passes none; the constructor, setEnabled, the delete click
     * and onPropertyDeleted all check before using it.
     */
    protected ItemProperty mItemProperty;
    protected Context mContext;

    /**
     * Background view used in setEnabled() to disable/enable (highlight) the whole control.
     * @see #setEnabled(boolean)
     */
    protected View mDataParentPanel;

    /**
     * Parent of all controls
     */
    protected LinearLayout mParentPanel;

    /**
     * When false, an enabled field is drawn with the disabled text colour
     */
    protected boolean mEditingEnabled = true;
    /**
     * True unless the hosting context is a B5AccountActivity or FillingNewItemActivity; it gates
     * the delete icon and label editing in setEnabled.
     */
    private boolean mIsItemDetailControl;
    /**
     * Static cache shared by all nodes; -1 means not read yet, so only the first constructed node
     * reads the dimension resource.
     */
    protected static int sMarginLeftForEditing = -1;

    // Constructor is supporting common functionality of all descendants
    public AbstractNode(LinearLayout parentPanel, final int resource, ItemProperty itemProperty, int inputType, boolean matchParentHeight) {
        super(parentPanel.getContext());                                                            // is used to inflate layout

        mParentPanel = parentPanel;
        mContext = parentPanel.getContext();
        // Attaches the inflated layout under this node, which is why the findViewById calls below
        // find the row's views.
        LayoutInflater.from(mContext).inflate(resource, this);
        // Must run before the height tweak: getLayoutParams only returns the params the parent
        // assigns once this view has been added.
        mParentPanel.addView(this);
        if (matchParentHeight) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }

        if (sMarginLeftForEditing < 0) {
            sMarginLeftForEditing = mContext.getResources().getDimensionPixelSize(R.dimen.item_detail_edit_field_marginLeft);
        }

        mIsItemDetailControl = !((mContext instanceof B5AccountActivity) || (mContext instanceof FillingNewItemActivity));

        mDeletePropertyIcon = (ImageView) findViewById(R.id.deletePropertyIcon);
        mDataParentPanel = findViewById(R.id.dataPanel);
        mLabelView = (TextView) findViewById(R.id.label);
        mDataView = (TextView) findViewById(R.id.data);
        mDelimiter = findViewById(R.id.delimiter);
        mLabelDelimiter = findViewById(R.id.labelDelim);

        mItemProperty = itemProperty;
        if (mItemProperty != null) {
            // Label precedence is explicit label text, then a label resource id above 0, then "".
            // For example, an empty label with a valid resource id shows that string.
            String labelText = "";
            if (!TextUtils.isEmpty(mItemProperty.getLabel())) {
                labelText = mItemProperty.getLabel();
            } else if (mItemProperty.getLabelResId() > 0) {
                labelText = mContext.getString(mItemProperty.getLabelResId());
            }
            if (mLabelView != null) {
                mLabelView.setText(labelText);
            }

            if (mDataView != null) {
                if (mItemProperty.hasValue() && ! (this instanceof NotesControlAbstract)) {
                    // Value for notes will be viewed/edited with a help of WebView
                    mDataView.setText(mItemProperty.getValue());
                }
                // 0 keeps the input type declared in the layout; the overloads without an
                // inputType pass plain text with no suggestions.
                if (inputType != 0) {
                    mDataView.setInputType(inputType);
                }
                mDataView.setOnEditorActionListener(new TextView.OnEditorActionListener() {     // The onEditorAction() callback method will receive the action ID IME_ACTION_DONE to signify that the "Done" button was pressed.
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done saves only when the host is an ItemActivity; returning false
                        // elsewhere leaves the IME action to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE && mContext instanceof ItemActivity) {
                            ((ItemActivity) mContext).saveItem();
                            return true;
                        }
                        return false;
                    }
                });
                // With no placeholder, an empty field shows its own label as the hint.
                mDataView.setHint( mItemProperty.hasPlaceholder() ? mItemProperty.getPlaceholder() : labelText);
            }

            if (mItemProperty.canEditLabel()) {
                // This view should become visible on entering Edit mode
                if (itemProperty.getLabel() == null) {
                    // Seeds a null label with the resolved text, so the property carries a label
                    // even if the user never edits it.
                    itemProperty.setLabel(labelText);
                }
                // Added after the label text was set above, so the initial setText is not written
                // back. Every later change to the label view, including one from the String-label
                // constructor, is stored into the property.
                mLabelView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Field is only in Edit mode -- we can update it
                        mItemProperty.setLabel(s.toString());
                    }
                });
            }

            // Connects the property to onPropertyDeleted, so deleting the property elsewhere
            // collapses this row.
            itemProperty.setOnDeleteListener(this);
        }

        // Anchored to the data panel. configurePopupMenu tests the runtime subclass with
        // instanceof, which already works here inside the base constructor.
        mPopupMenu = new PopupMenu(mContext, mDataParentPanel);
        configurePopupMenu();

        // Save click listener to restore once "editing" (disabled) mode is switched off
        mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doOnClick(v);
            }
        };

        mOnLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A null copy value makes the long click a no-op, but it still returns true, so
                // the event is consumed either way.
                final String copyValue = getCopyValue();
                if (copyValue != null) {
                    // On API 24+ in a multi-window activity the value is offered as a drag to the
                    // other window; otherwise it goes to the clipboard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mContext != null && mContext instanceof  Activity && ((Activity)mContext).isInMultiWindowMode()) {
                        startDragAndDrop(copyValue);
                    } else {
                        ActivityHelper.copyValueToClipboard(mContext, getLabelForCopyingToClipboard(), copyValue);
                    }
                }
                return true;
            }
        };

        if (mDeletePropertyIcon != null) {
            mDeletePropertyIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemProperty != null) {
                        // The property is only flagged as deleted, and this row collapses with an
                        // animation; nothing here removes it from a list.
                        mItemProperty.setDeleted(true);
                        Utils.animateCollapseView(AbstractNode.this, DEFAULT_ANIMATION_DURATION, null);
                    }
                }
            });
        }

        if (mDataView != null) {
            mDataView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocused) {
                    // Focus on the value or on the label highlights the matching delimiter line
                    // through the shared Utils helper.
                    doOnFocusChange(mDataView, mDelimiter, isFocused);
                }
            });
        }

        if (mLabelView != null && mLabelDelimiter != null) {
            mLabelView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    doOnFocusChange(mLabelView, mLabelDelimiter, hasFocus);
                }
            });
        }
    }

    public AbstractNode(LinearLayout parentPanel, int resource, ItemProperty itemProperty, boolean matchParentHeight) {
        // Default input type for callers that do not give one: single-line text without
        // suggestions.
        this(parentPanel, resource, itemProperty, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, matchParentHeight);
    }

    public AbstractNode(LinearLayout parentPanel, int resource, ItemProperty itemProperty) {
        this(parentPanel, resource, itemProperty, false);
    }



    /**
     * Replaces the resolved label with the given text. When the property allows label editing, the
     * watcher also copies this text into the property. It requires the layout to contain
     * R.id.label.
     */
    public AbstractNode(LinearLayout parentPanel, int resource, String label, ItemProperty itemProperty) {
        this(parentPanel, resource, itemProperty, false);
        mLabelView.setText(label);
    }

    /**
     * Called in view mode through the stored click listener. The panel stays selected until the
     * popup's dismiss listener clears it.
     */
    protected void doOnClick(View v) {
        mPopupMenu.show();
        mDataParentPanel.setSelected(true);
    }

    public AbstractNode(LinearLayout parentPanel, int resource, ItemProperty itemProperty, int inputType) {
        this(parentPanel, resource, itemProperty, inputType, false);
    }
    /**
     * Swaps the property and registers for its delete callbacks. The label and value views are not
     * refreshed. itemProperty must not be null.
     */
    public AbstractNode setItemProperty(ItemProperty itemProperty) {
        mItemProperty = itemProperty;
        itemProperty.setOnDeleteListener(this);
        return this;
    }

    public ItemProperty getItemProperty() {
        return mItemProperty;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Method is called on updating Edit flag right for the row, where it does have a Listener (Long click copies field value to clipboard) or not (Normal click shows PopUp menu)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Here "enabled" means edit mode. The data panel gets the popup and copy handlers, a
        // selectable background and focus only while not enabled.
        super.setEnabled(enabled);

        if (mDataParentPanel != null) {
            mDataParentPanel.setOnClickListener(enabled ? null : mOnClickListener);
            mDataParentPanel.setOnLongClickListener(enabled ? null : mOnLongClickListener);
            mDataParentPanel.setBackgroundResource(enabled ? android.R.color.transparent : R.drawable.item_detail_bkg_sel);
            mDataParentPanel.setFocusable(!enabled);
        }

        if (mDeletePropertyIcon != null) {
            // Outcomes: not enabled, or not on the item detail screen, gives GONE. Enabled on the
            // detail screen with no deletable property gives INVISIBLE, which keeps the icon's
            // space. Otherwise the icon is VISIBLE.
            if (!enabled || ! mIsItemDetailControl) {
                mDeletePropertyIcon.setVisibility(enabled && mIsItemDetailControl ? View.INVISIBLE : View.GONE);
            } else if (mItemProperty == null || !mItemProperty.canDeleteProperty()) {
                mDeletePropertyIcon.setVisibility(View.INVISIBLE);
            } else {
                mDeletePropertyIcon.setVisibility(View.VISIBLE);
            }
        }

        if (mDataView != null) {
            // The disabled colour is used only when the row is in edit mode but mEditingEnabled is
            // false. For example, enabled=true with mEditingEnabled=false gives a grey value; in
            // view mode the value always uses the normal colour.
            mDataView.setTextColor(mContext.getResources().getColor(enabled && !mEditingEnabled ? R.color.property_disabled_text_color : R.color.property_value_color));
        }

        if (mLabelView != null) {
            // The label follows the same rule: it takes the disabled colour only for enabled=true
            // with mEditingEnabled=false.
            mLabelView.setTextColor(mContext.getResources().getColor(!enabled || mEditingEnabled ? R.color.property_label_color : R.color.property_disabled_text_color));
            // Labels become editable only for properties that allow it and only on the item detail
            // screen; in every other case the label just loses focusability.
            if (mItemProperty != null && mItemProperty.canEditLabel() && mIsItemDetailControl) {
                mLabelView.setEnabled(enabled);
                mLabelView.setFocusable(enabled);
                if (!enabled) {
                    mLabelView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                // Section headers and custom fields get different hints while editing; the hint is
                // cleared in view mode.
                if (this instanceof SectionHeader) {
                    mLabelView.setHint(enabled ? mContext.getString(R.string.CustomSectionHint) : "");
                } else {
                    mLabelView.setHint(enabled ? mContext.getString(R.string.CustomFieldHint) : "");
                }
                if (mLabelDelimiter != null) {
                    mLabelDelimiter.setVisibility(enabled ? View.VISIBLE : View.GONE);
                }
            } else {
                // Non-editable labels never take focus, so setFocusOnLabel has no effect on them.
                mLabelView.setFocusable(false);
            }
        }
    }

    @Override
    public void clearFocus() {
        if (mDataView != null) {
            mDataView.clearFocus();
        }
    }

    public void setFocus() {
        if (mDataView != null) {
            mDataView.requestFocus();
        }
    }

    public void setFocusOnLabel() {
        if (mLabelView != null && mLabelView.isEnabled()) {
            mLabelView.requestFocus();
        }
    }

    public void setCursorPosition(int position) {
        // Positions at or past the text length are ignored. For example, with "abc", position 3
        // does nothing and 2 moves the cursor. The data view must be an EditText for the cast.
        if (mDataView != null && mDataView.getText() != null && position < mDataView.getText().length()) {
            EditText dataView = (EditText) mDataView;
            dataView.setSelection(position);
        }
    }

    public void setSelectAllOnFocus(final boolean createNew) {
        if (mDataView != null) {
            mDataView.setSelectAllOnFocus(createNew);
        }
    }

    public void addTextChangedListener(final TextWatcher watcher) {
        if (mDataView != null) {
            mDataView.addTextChangedListener(watcher);
        }
    }
    public void removeTextChangedListener(final TextWatcher watcher) {
        if (mDataView != null) {
            mDataView.removeTextChangedListener(watcher);
        }
    }

    public void setFocusAndHighlightText() {
        // The order matters: select-all is turned on, focus is dropped and regained so the new
        // focus selects the whole text, and then it is turned off again so later taps just place
        // the cursor.
        setSelectAllOnFocus(true);
        clearFocus();
        setFocus();
        setSelectAllOnFocus(false);
    }

    public void setHint(final String value) {
        mDataView.setHint(value);

    }
    public void setText(final String value) {
        mDataView.setText(value);
    }
    public String getText() {
        return mDataView.getText().toString();
    }

    public void setInputType(final int inputType) {
        mDataView.setInputType(inputType);
    }
    public void setOnEditorActionListener(final TextView.OnEditorActionListener editorListener) {
        mDataView.setOnEditorActionListener(editorListener);
    }

    public void configureB5Node(final boolean showDelimiter) {
        // Starts from view mode and then overrides it: a click still opens the popup, the
        // long-click copy is removed and a list-style background is used. mDelimiter must exist.
        setEnabled(false);

        if (mDataParentPanel != null) {
            mDataParentPanel.setOnClickListener(mOnClickListener);
            mDataParentPanel.setOnLongClickListener(null);
            mDataParentPanel.setBackgroundResource(R.drawable.welcome_list_item_bkg_sel);
        }
        mDelimiter.setVisibility(showDelimiter ? View.VISIBLE : View.GONE);
    }

    public void configureAccountStatusB5Node() {
        // A read-only row with no click or long click and the Copy entry hidden. The entry is
        // looked up by enum ordinal, so the menu's item order must match PopupMenuEnum.
        setEnabled(false);

        if (mDataParentPanel != null) {
            mDataParentPanel.setOnClickListener(null);
            mDataParentPanel.setOnLongClickListener(null);
            mDataParentPanel.setBackgroundResource(android.R.color.transparent);
        }
        mPopupMenu.getMenu().getItem(PopupMenuEnum.COPY.ordinal()).setVisible(false);
        mDelimiter.setVisibility(View.VISIBLE);
    }

    /**
     * Finds this row's index in the parent and focuses the first later sibling that is neither a
     * SectionHeader nor an AbstractListNode. For example, with children [A, header, B], A focuses
     * B. If this row is not found, the search starts at index 0.
     */
    protected void moveFocusToNextControl() {
        int nextIndex = 0;
        for (int index = 0; index < mParentPanel.getChildCount(); index++) {
            if (this.equals(mParentPanel.getChildAt(index))) {
                nextIndex = index + 1;
                break;
            }
        }
        for (int index = nextIndex; index < mParentPanel.getChildCount(); index++) {
            if (mParentPanel.getChildAt(index) instanceof SectionHeader || mParentPanel.getChildAt(index) instanceof AbstractListNode) {
                continue;
            } else {
                ((AbstractNode) mParentPanel.getChildAt(index)).setFocus();
                break;  // we need the 1st not-read-only control
            }
        }

    }

    /**
     * Menu entries are taken by position using PopupMenuEnum ordinals, so the order of items in
     * R.menu.popup_menu must match the enum.
     */
    private void configurePopupMenu() {
        MenuInflater menuInflater = mPopupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu, mPopupMenu.getMenu());

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                processPopupMenuItemClick(menuItem);
                return true;
            }
        });
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                mDataParentPanel.setSelected(false);
            }
        });

        Menu menu = mPopupMenu.getMenu();
        // Document names and file fields cannot be copied; every other type shows Copy.
        if (this instanceof DocumentNameNode || this instanceof EditNodeFile) {
            menu.getItem(PopupMenuEnum.COPY.ordinal()).setVisible(false);
        } else {
            menu.getItem(PopupMenuEnum.COPY.ordinal()).setVisible(true);
        }

        menu.getItem(PopupMenuEnum.LOGIN.ordinal()).setVisible(this instanceof EditNodeUrl);

        final boolean isPasswordField = this instanceof EditNodePwd;
        menu.getItem(PopupMenuEnum.REVEAL.ordinal()).setVisible(isPasswordField);
        menu.getItem(PopupMenuEnum.LARGETYPE.ordinal()).setVisible(isPasswordField);

        // Calling is offered only for phone fields and only on devices that are not tablets.
        menu.getItem(PopupMenuEnum.PHONE.ordinal()).setVisible(!OnePassApp.isTabletDevice(getContext()) && this instanceof EditNodePhone);
        menu.getItem(PopupMenuEnum.EMAIL.ordinal()).setVisible(this instanceof EditNodeEmail);

        // For other types the launch and remove document entries keep the visibility set in the
        // menu resource.
        if (this instanceof DocumentNameNode) {
            menu.getItem(PopupMenuEnum.LAUNCH_DOCUMENT.ordinal()).setVisible(true);
            menu.getItem(PopupMenuEnum.REMOVE_DOCUMENT.ordinal()).setVisible(true);
        }
    }

    /**
     * Only Copy is handled here; any other item id falls through and does nothing in this method.
     */
    protected void processPopupMenuItemClick(MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();

        switch (menuItemId){
            case R.id.copy: {
                // Password rows copy getPwdValue() rather than the text shown in the view.
                String value = this instanceof EditNodePwd ? ((EditNodePwd)this).getPwdValue() : mDataView.getText().toString();

                // Credit card numbers are copied as digits only
                if (mItemProperty != null && mItemProperty.getLabelResId() == R.string.lbl_Number && "ccnum".equals(mItemProperty.getKey()) ) {
                    // Applies only to a field labelled with lbl_Number under key "ccnum". For
                    // example, "1234 5678-90" is copied as "1234567890".
                    value = value.replaceAll("[^\\d]", "");
                }

                ActivityHelper.copyValueToClipboard(mContext, getLabelForCopyingToClipboard(), value);
                break;
            }
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPropertyDeleted(final String key) {
        // Rows whose property is missing or has a null key ignore deletions, as do rows whose key
        // differs.
        if (mItemProperty != null && mItemProperty.getKey() != null && mItemProperty.getKey().equals(key)) {
            Utils.animateCollapseView(this, DEFAULT_ANIMATION_DURATION, null);
        }
    }

    /** Retrieves the actual value to be copied (to Clipboard or drag'n'drop dataset) */
    protected String getCopyValue() {
        // A null result, when there is no data view, makes the long-click handler do nothing.
        return mDataView != null ? mDataView.getText().toString() : null;
    }

    /** View to be used as a drop shadow in Drag'n'Drop operations -- should be redefined in descendants */
    protected View getDropShadowView() {
        return mDataView;
    }

    protected void doOnFocusChange(TextView view, View delimiter, final boolean isFocused) {
        Utils.highlightDelimForTextView(mContext, view, delimiter, isFocused);
    }

    protected void startDragAndDrop(final String copyValue) {
        // The clip label is the row's label text. DRAG_FLAG_GLOBAL lets the drop land in another
        // app's window. It is reached only behind the API 24 multi-window check.
        mDataParentPanel.startDragAndDrop(ClipData.newPlainText(mLabelView.getText(), copyValue), new DragShadowBuilder(getDropShadowView()), null, View.DRAG_FLAG_GLOBAL);
    }

    /** Sets the margins of the icon used to add a new field */
    protected void adjustMarginForAddingField(final ImageView addFieldIcon) {
        // The icon's layout params must be margin params for this cast.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addFieldIcon.getLayoutParams();
        Resources res = mContext.getResources();
        params.leftMargin = res.getDimensionPixelSize(R.dimen.item_detail_add_field_margin);
        params.rightMargin = res.getDimensionPixelSize(R.dimen.item_detail_edit_field_marginLeft);
        addFieldIcon.setLayoutParams(params);
    }

    private String getLabelForCopyingToClipboard() {
        String label = null;
        // While a password row shows its history, the clipboard label is the lower-cased
        // "password" string rather than the row's label.
        if (this instanceof EditNodePwd && ((EditNodePwd)this).isShowingPwdHistory() ) {
            label = mContext.getString(R.string.password).toLowerCase();
        } else {
            label = mLabelView == null ? null : mLabelView.getText().toString();
        }
        return label;
    }

    protected boolean isShownOnItemDetailScreen() {
        return mIsItemDetailControl;
    }
}
