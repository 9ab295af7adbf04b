/*
 * Shows an item's URL field with its domain and remainder in two colors, and decides what a tap
 * does with that URL. A plain tap starts AutologinActivity with the URL, the vault's UUID and, for
 * web-form items, the item's UUID; when opening is disabled it shows the popup menu instead. A
 * long tap opens the menu when opening is enabled and otherwise copies the URL. The menu's open
 * entry passes the URL to whatever app handles ACTION_VIEW. Trashed items ignore the tap, and a
 * frozen parent account shows a dialog instead of any launch.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.AutologinActivity;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.support.Utils;

import java.net.URI;

public class EditNodeUrl extends EditNode {

    /**
     * Shared by all instances, with -1 meaning not yet read. The constructor reads both colors
     * from resources whenever this is still negative, and fills REMAINDER_COLOR in the same step.
     */
    private static int DOMAIN_COLOR = -1;
    private static int REMAINDER_COLOR;
    /**
     * When true, a tap launches autologin and a long tap opens the menu. When false, a tap opens
     * the menu and a long tap copies the URL.
     */
    private boolean mOpenUrlEnabled;
    GenericItem mItem;

    public EditNodeUrl(LinearLayout parentPanel, ItemProperty itemProperty, GenericItem item) {
        super(parentPanel, itemProperty);
        if (DOMAIN_COLOR < 0) {
            DOMAIN_COLOR = getResources().getColor(R.color.url_fld_black);
            REMAINDER_COLOR = getResources().getColor(R.color.url_fld_grey);
        }
        // Colors the read-only copy view that the listeners later read the URL from; mDataView,
        // the editable field, keeps plain text.
        mDataCpyView.setText(Utils.colorizeUrl(mDataCpyView.getText(), DOMAIN_COLOR, REMAINDER_COLOR));
        mDataView.setHint(R.string.UrlHint);
        mDataView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mItem = item;

        mOnClickListener = view -> {
            //cannot allow launching browser if deleted item is being displayed
            if (mItem != null && mItem.mIsTrashed > 0) {
                return;
            }
            VaultB5 vault = null;
            // The vault stays null when there is no item or the item has none; the frozen-account
            // check is then skipped.
            if (mItem != null) {
                vault = mItem.getVaultB5();
            }
            if (vault != null && vault.getParent().isFrozen()) {
                ActivityHelper.showAccountFrozenDialog((Activity) mContext, vault.getParent());
            } else if (mOpenUrlEnabled) {
                Intent intent = new Intent(mContext, AutologinActivity.class);
                // Only web-form items send their UUID, so autologin for other types gets the URL
                // and vault alone.
                if (mItem != null && mItem.mTypeId == CategoryEnum.ITEM_TYPE_ID_WEBFORM) {
                    intent.putExtra("SELECTED_ITEM_UUID", mItem.mUuId);
                }
                String url = mDataCpyView.getText().toString();
                intent.putExtra("SELECTED_URL", url);
                if (vault != null) {
                    intent.putExtra("VAULT_UUID", vault.mUuid);
                }
                //check if url has a supported protocol scheme
                if (AutologinActivity.canOpenUrl(url)) {
                    mContext.startActivity(intent);
                } else { //alert: cannot launch autologin
                    ActivityHelper.getAlertDialog(mContext, R.string.cannot_open_url_title, R.string.cannot_open_url_msg).show();
                }
            } else {
                mPopupMenu.show();
                mDataParentPanel.setSelected(true);
            }
        };

        mOnLongClickListener = view -> {
            if (mOpenUrlEnabled) {
                mPopupMenu.show();
                mDataParentPanel.setSelected(true);
            } else {
                String url = mDataCpyView.getText().toString();
                ActivityHelper.longClickCopyValueToClipboard(view, mLabelView.getText().toString(), url);
            }
            return true;
        };

        // Runs after the listeners are set and uses mPopupMenu from the superclass, so it must
        // stay after super().
        setOpenUrlEnabled(true);
    }

    public void setOpenUrlEnabled(boolean enabled) {
        mOpenUrlEnabled = enabled;
        // Indexes the menu by the LOGIN ordinal, so the menu resource must list its items in
        // PopupMenuEnum order.
        mPopupMenu.getMenu().getItem(Enumerations.PopupMenuEnum.LOGIN.ordinal()).setVisible(mOpenUrlEnabled);
    }

    @Override
    protected void processPopupMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.open) {
            VaultB5 vault = null;
            if (mItem != null) {
                vault = mItem.getVaultB5();
            }
            if (vault != null && vault.getParent().isFrozen()) {
                ActivityHelper.showAccountFrozenDialog((Activity) mContext, vault.getParent());
                return;
            } else {
                String url = mDataCpyView.getText().toString();
                // An empty URL does nothing, with no dialog.
                if (!TextUtils.isEmpty(url)) {
                    // Starts as the no-app message, which is kept when startActivity throws
                    // ActivityNotFoundException. A URL that Utils cannot parse switches it to
                    // cannot_open_url_msg, and a successful launch sets -999 so no dialog is
                    // shown.
                    int resId = R.string.no_app_available_msg;
                    try {
                        URI uri = Utils.parseURIFromUrl(url);
                        if (uri != null) { //if it can be launched then launch it
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri.toString())));
                            resId = -999;
                        } else {
                            resId = R.string.cannot_open_url_msg;
                        }
                    } catch (ActivityNotFoundException ignored) {
                    }
                    if (resId != -999) {
                        ActivityHelper.getAlertDialog(mContext, R.string.cannot_open_url_title, resId).show();
                    }
                }
            }
        } else {
            super.processPopupMenuItemClick(item); //all other actions are handled by default class
        }
    }
}
