/*
 * Feeds a RecyclerView with a list of either vault items or autofill preview items. Up to three
 * action rows follow the list: get TOTP from SMS, search and create new item. getItemCount adds
 * one row for each action flag that is on, and onBindViewHolder maps positions past the credential
 * list onto those actions by their distance from the end. Every row uses one layout and one holder
 * type. The holder fills the icon, title, subtitle and a favorite or snowflake badge, then routes
 * clicks to the listener that matches the row's kind.
 */
package com.landeria.onepassword.filling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.AutofillActionType;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;

import java.util.List;

public final class CredentialPickerAdapter extends RecyclerView.Adapter {
    /**
     * Raw list so one field can hold either GenericItemBase or AutofillPreviewItem elements,
     * depending on the constructor; onBindViewHolder checks each element with instanceof. Null
     * counts as zero credential rows.
     */
    private List mCredentials;
    /**
     * Only the listener matching the constructor used is set; the other stays null.
     */
    private OnItemClickedListener mItemClickedListener;
    private OnPreviewItemClickedListener mPreviewItemClickedListener;
    private OnActionClickedListener mActionClickedListener;

    // Optional action rows shown after the credentials:
    //  search, get TOTP from SMS and create a new item.
    private boolean mShowSearchRow;
    private boolean mShowGetTotpFromSmsRow = false;
    private boolean mShowCreateItemRow;
    /**
     * Read in the holder constructor to pick the row height, and in configurePreviewItemView to
     * suppress the snowflake badge.
     */
    private boolean mIsAutofillPreviewDropdown = false;

    public interface OnItemClickedListener {
        void onItemClicked(GenericItemBase item);
    }

    public interface OnPreviewItemClickedListener {
        void onPreviewItemClicked(AutofillPreviewItem item);
    }

    public interface OnActionClickedListener {
        void onActionClicked(AutofillActionType action);
    }

    /**
     * The create row is on exactly when an action listener is given, and no setter changes it
     * later.
     */
    private CredentialPickerAdapter(OnActionClickedListener listener) {
        mActionClickedListener = listener;
        mShowCreateItemRow = mActionClickedListener != null ? true : false;
    }

    /**
     * Both public constructors delegate to the private one first, so the create-row flag is
     * settled before the list and item listener are stored.
     */
    public CredentialPickerAdapter(List<GenericItemBase> credentials,
            OnItemClickedListener itemClickListener,
            OnActionClickedListener actionClickListener) {
        this(actionClickListener);
        mCredentials = credentials;
        mItemClickedListener = itemClickListener;
    }

    public CredentialPickerAdapter(List<AutofillPreviewItem> credentials,
            OnPreviewItemClickedListener itemClickListener,
            OnActionClickedListener actionClickListener) {
        this(actionClickListener);
        mCredentials = credentials;
        mPreviewItemClickedListener = itemClickListener;
    }

    /**
     * Changes the row count, but this setter does not notify the adapter itself.
     */
    public void setShowSearchRow(boolean showSearchRow) {
        mShowSearchRow = showSearchRow;
    }

    public void setShowGetTotpFromSmsRow(boolean showGettotpFromSmsRow) {
        this.mShowGetTotpFromSmsRow = showGettotpFromSmsRow;
    }

    /**
     * Must be called before any holder is created, since CredentialViewHolder reads the flag in
     * its constructor. The flag can only be turned on.
     */
    public void setIsAutofillPreviewDropdown() {
        mIsAutofillPreviewDropdown = true;
    }

    /**
     * viewType is the layout resource id returned by getItemViewType, so it can be inflated
     * directly.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new CredentialViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder untypedHolder, int position) {
        int totalItemCount = getItemCount();
        CredentialViewHolder holder = (CredentialViewHolder) untypedHolder;
        // Credential rows come first, at positions 0 to size-1; every later position is an action
        // row.
        if (mCredentials != null && position < mCredentials.size()) {
            Object obj = mCredentials.get(position);
            if (obj instanceof GenericItemBase)
                holder.configureItemView((GenericItemBase) mCredentials.get(position), mItemClickedListener);
            else if (obj instanceof AutofillPreviewItem)
                holder.configurePreviewItemView((AutofillPreviewItem) mCredentials.get(position), mPreviewItemClickedListener);

        } else {
            // Remaining rows are action rows; pick the action by position.
            AutofillActionType action;
            // Action rows appear in the order TOTP, search, create. For example, with 2
            // credentials and all three flags on, the total is 5: position 4 is create, 3 is
            // search and 2 is TOTP. With search on and create off, search takes the last position
            // and TOTP the one before it.
            if (mShowCreateItemRow && (position == totalItemCount - 1)) {
                action = AutofillActionType.CREATE_NEW_ITEM;
            } else if (mShowSearchRow) {
                if (mShowCreateItemRow)
                    action = position == totalItemCount - 2 ? AutofillActionType.SEARCH : AutofillActionType.GET_SMS_TOTP;
                else
                    action = position == totalItemCount - 1 ? AutofillActionType.SEARCH : AutofillActionType.GET_SMS_TOTP;
            } else {
                // With search off, any action row not claimed by create is the TOTP row.
                action = AutofillActionType.GET_SMS_TOTP;
            }
            holder.configureActionView(action, mActionClickedListener);
        }
    }

    /**
     * Credential count plus one per enabled action flag. For example, 4 credentials with search
     * and create on gives 6 rows.
     */
    @Override public int getItemCount() {
        int totalItems = mCredentials != null ? mCredentials.size() : 0;
        if (mShowGetTotpFromSmsRow) totalItems++;
        if (mShowCreateItemRow)     totalItems++;
        return mShowSearchRow ? totalItems + 1 : totalItems;
    }

    /**
     * The single layout id doubles as the view type, so all rows share one holder kind and one
     * recycling pool.
     */
    @Override public int getItemViewType(int position) {
        return R.layout.openyolo_list_item;
    }

    /**
     * Inner, not static, so it can read mIsAutofillPreviewDropdown from the adapter.
     */
    class CredentialViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon, mFavoriteIcon;
        private TextView mTitle, mSubtitle;

        CredentialViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.actionIcon);
            mFavoriteIcon = view.findViewById(R.id.favoriteIcon);
            mTitle = view.findViewById(R.id.actionTitle);
            mSubtitle = view.findViewById(R.id.actionSubtitle);
            // Dropdown rows use the single-line height; all other rows use the double-line height.
            int min_height = (mIsAutofillPreviewDropdown) ?
                    view.getContext().getResources().getDimensionPixelSize(R.dimen.list_row_single_line_height) :
                    view.getContext().getResources().getDimensionPixelSize(R.dimen.list_row_double_line_height);
            view.setMinimumHeight(min_height);
        }

        /**
         * Hides the badge and subtitle a recycled holder may still show from a credential row. Any
         * action other than SEARCH or CREATE_NEW_ITEM gets the SMS TOTP icon and label.
         */
        void configureActionView(final AutofillActionType action, final OnActionClickedListener listener) {
            mFavoriteIcon.setVisibility(View.GONE);
            mSubtitle.setVisibility(View.GONE);

            if (action == AutofillActionType.SEARCH) {
                mIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.autofill_search_icon));
                mTitle.setText(R.string.autofill_search_prompt);
            } else if (action == AutofillActionType.CREATE_NEW_ITEM) {
                mIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.autofill_create_new_item));
                mTitle.setText(R.string.autofill_create_new_login_prompt);
            } else {
                mIcon.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.autofill_sms_totp));
                mTitle.setText(R.string.autofill_sms_totp_lbl);
            }
            itemView.setFocusable(true);
            // The action is captured at bind time, so a recycled row reports the action it was
            // last bound to.
            itemView.setOnClickListener(v -> listener.onActionClicked(action));
        }

        void configurePreviewItemView(final AutofillPreviewItem credential, final OnPreviewItemClickedListener listener) {
            Context context = itemView.getContext();
            mTitle.setText(credential.getTitle());

            // An empty or null subtitle hides the view instead of leaving stale text from a
            // recycled row.
            if (!TextUtils.isEmpty(credential.getSubtitle())) {
                mSubtitle.setText(credential.getSubtitle());
                mSubtitle.setVisibility(View.VISIBLE);
            } else
                mSubtitle.setVisibility(View.GONE);

            // Show "snowflake" if vault is frozen. Show favorite icon otherwise...
            // The "snowflake" icon is not shown in the autofill preview dropdown.
            VaultB5 vault = null;
            // The vault is looked up only for a positive id; otherwise the row takes the
            // favorite-badge branch.
            if (credential.mVaultId > 0)
                vault = AccountsCollection.getVaultB5(credential.mVaultId);

            // A frozen vault's snowflake badge wins over the favorite badge, except in dropdown
            // mode.
            if (!mIsAutofillPreviewDropdown && vault != null && vault.getParent().isFrozen()) {
                mFavoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_snowflake));
                mFavoriteIcon.setVisibility(View.VISIBLE);
            } else {
                mFavoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_mini));
                // The badge is set on both branches so a recycled row never keeps an icon from a
                // previous item.
                mFavoriteIcon.setVisibility(credential.isFavorite() ? View.VISIBLE : View.GONE);
            }

            // Set icon for the item
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    CategoryEnum.getIconResIdForCategoryType(CategoryEnum.getItemTypeNameForCategoryUuid(credential.mTypeId)));
            // The category icon, derived from the item's type uuid, is set first. This way the row
            // still has an icon when rich icons are off, the cache is missing or the lookup finds
            // nothing.
            mIcon.setImageBitmap(icon);
            // Rich icons apply only to login-type items with a primary URL, and only when the
            // preference is enabled; a cached drawable replaces the category icon.
            if (MyPreferencesMgr.useRichIcons(context) && credential.isLoginType() && !TextUtils.isEmpty(credential.getPrimaryUrl())) {
                RichIconCache richIconsCache = RichIconCache.getInstance(context);
                if (richIconsCache != null) {
                    RoundedDrawable rich_drawable = richIconsCache.getDrawableFromCache(credential.getPrimaryUrl(), true);
                    if (rich_drawable != null) {
                        mIcon.setImageDrawable(rich_drawable);
                    }
                }
            }
            // The click hands back the preview item object itself.
            itemView.setOnClickListener(v -> listener.onPreviewItemClicked(credential));
        }

        void configureItemView(final GenericItemBase credential, final OnItemClickedListener listener) {
            Context context = itemView.getContext();
            // Same layout steps as configurePreviewItemView, but with data read from a vault item.
            mTitle.setText(credential.getDisplayListStrLine1());

            // For secure note items do not show subtitle as it is always the 1st line of the note
            // which itself is not interesting information and will not identify which item this is for...
            if (!credential.isSecureNote() && !TextUtils.isEmpty(credential.mSubtitle) && !TextUtils.isEmpty(credential.getSubtitleDecrypted())) {
                // Reached only when the item is not a secure note and both the mSubtitle field and
                // the decrypted subtitle are non-empty.
                mSubtitle.setText(credential.getSubtitleDecrypted());
                mSubtitle.setVisibility(View.VISIBLE);
            } else
                mSubtitle.setVisibility(View.GONE);

            // Show "snowflake" if vault is frozen. Show favorite icon otherwise...
            VaultB5 vault = credential.getVaultB5();
            // Same badge rule as preview rows, but without the dropdown exception, so a frozen
            // vault always shows the snowflake here.
            if (vault != null && vault.getParent().isFrozen()) {
                mFavoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_snowflake));
                mFavoriteIcon.setVisibility(View.VISIBLE);
            } else {
                mFavoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_mini));
                mFavoriteIcon.setVisibility(credential.isFavorite() ? View.VISIBLE : View.GONE);
            }

            // Set icon for the item; without a template fall back to the item's own icon.
            credential.getItemNameResId();
            // Without a template the item's own icon resource is used; with one, the template's
            // bitmap is used.
            if (credential.getTemplate() == null) {
                mIcon.setImageResource(credential.getIconResId());
            } else {
                mIcon.setImageBitmap(credential.getTemplate().getIconBitmap());
            }
            // Only web-form items with a primary URL try the rich icon cache, and the cached
            // drawable, when found, overrides the icon set above.
            if (credential.isWebForm() && !TextUtils.isEmpty(credential.mPrimaryUrl) && MyPreferencesMgr.useRichIcons(context)) {
                RichIconCache richIconsCache = RichIconCache.getInstance(context);
                if (richIconsCache != null) {
                    RoundedDrawable rich_drawable = richIconsCache.getDrawableFromCache(credential.mPrimaryUrl, true);
                    if (rich_drawable != null) {
                        mIcon.setImageDrawable(rich_drawable);
                    }
                }
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The item captured at bind time is what reaches the listener.
                    listener.onItemClicked(credential);
                }
            });
        }
    }
}
