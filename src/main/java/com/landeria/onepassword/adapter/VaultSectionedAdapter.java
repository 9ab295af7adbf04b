/*
 * Provides list adapters for vaults: a sectioned adapter whose header rows show an optional
 * caption and a divider, and two plain adapters that draw vault rows from a chosen layout. With
 * the create check switched on, vaults whose canCreate() is false are disabled, through isEnabled
 * in the sectioned adapter and through the row view and a dimmed icon in the VaultB5 adapter. The
 * legacy adapter holds exactly one placeholder vault, while the VaultB5 adapter shows the list it
 * is given and marks vaults whose parent is frozen or suspended.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;

import java.util.ArrayList;
import java.util.List;

public class VaultSectionedAdapter extends SectionedAdapter {

    /**
     * When true, VaultB5 rows that cannot accept new items are reported as disabled by isEnabled.
     */
    private boolean mCheckCreate = false;

    public VaultSectionedAdapter(Context context) {
        super(context);
    }

    public VaultSectionedAdapter(Context context, boolean checkCreate) {
        super(context);
        mCheckCreate = checkCreate;
    }

    @Override
    protected View getHeaderView(int index, String caption, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nav_list_account, null);
        }

        View divider = convertView.findViewById(R.id.divider);
        TextView tv = (TextView) convertView.findViewById(R.id.account_title);

        // The first header (index 0) has no divider above it, and an empty or null caption removes
        // the title view from the layout.
        divider.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        tv.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        tv.setText(caption);

        return (convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows the parent already disables stay disabled; the create check can only turn an
        // enabled VaultB5 row off, and other item types keep the parent's answer.
        boolean isEnabled = super.isEnabled(position);
        if(mCheckCreate && isEnabled) {
            Object item = this.getItem(position);
            if (item instanceof VaultB5) {
                isEnabled = ((VaultB5) item).canCreate();
            }
        }

        return isEnabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position instead of treating every
        // row as enabled.
        return false;
    }

    /**
     * Legacy Vault adapter
     */
    public static class VaultLegacyAdapter extends BaseAdapter {
        private List<VaultLegacy> mVaults;
        private LayoutInflater mInflater;
        private int mLayoutId;

        public VaultLegacyAdapter(Context context) {
            this(context, R.layout.settings_list_vault_multiple);
        }

        public VaultLegacyAdapter(Context context, int layoutId) {
            this.mInflater = LayoutInflater.from(context);
            mLayoutId = layoutId;
            // The list is built here with a single entry named from the navigation_vault_title
            // string, so getCount returns 1.
            this.mVaults = new ArrayList<>();
            mVaults.add(new VaultLegacy(context));
        }

        @Override
        public int getCount() {
            return(mVaults != null ? mVaults.size() : 0);
        }

        @Override
        public VaultLegacy getItem(int position) {
            return(mVaults.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions; the adapter keeps no other identity for its rows.
            return(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutId, null);
            }

            VaultLegacy vault = getItem(position);
            ((TextView) convertView.findViewById(R.id.vault_title)).setText(vault.name);

            ImageView iv = (ImageView) convertView.findViewById(R.id.vault_icon);
            iv.setImageBitmap(B5Utils.getDefaultVaultBitmap(mInflater.getContext()));

            return(convertView);
        }

        public class VaultLegacy {
            public String name;

            public VaultLegacy(Context context) {
                 name = context.getString(R.string.navigation_vault_title);
            }
        }
    }

    public static class VaultB5Adapter extends BaseAdapter {
        private List<VaultB5> mVaults;
        private LayoutInflater mInflater;
        private int mLayoutId;
        private boolean mCheckCreate = false;

        public VaultB5Adapter(Context context, List<VaultB5> vaults) {
            this(context, R.layout.settings_list_vault_multiple, vaults, false);
        }

        public VaultB5Adapter(Context context, int layoutId, List<VaultB5> vaults, boolean checkCreate) {
            this.mInflater = LayoutInflater.from(context);
            // The caller's list is kept by reference, not copied, so changes made to it are seen
            // by this adapter.
            mVaults = vaults;
            mLayoutId = layoutId;
            mCheckCreate = checkCreate;
        }

        @Override
        public int getCount() {
            return(mVaults != null ? mVaults.size() : 0);
        }

        @Override
        public VaultB5 getItem(int position) {
            return(mVaults.get(position));
        }

        @Override
        public long getItemId(int position) {
            return(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutId, null);
            }

            VaultB5 vault = getItem(position);
            ((TextView) convertView.findViewById(R.id.vault_title)).setText(vault.getName());

            ImageView vault_image = (ImageView) convertView.findViewById(R.id.vault_icon);
            vault_image.setImageBitmap(vault.getRoundedIconWithBorder(mInflater.getContext()));
            // Both branches set alpha and enabled state because a recycled view may still carry
            // the dimmed, disabled look of another vault.
            if (mCheckCreate && !vault.canCreate()) {
                vault_image.setAlpha(0.60f);
                convertView.setEnabled(false);
            } else {
                vault_image.setAlpha(1.0f);
                convertView.setEnabled(true);
            }

            // A suspended parent shows the error icon even if it is also frozen; a frozen-only
            // parent shows the snowflake, and otherwise the icon is removed from the layout.
            if(vault.getParent().isFrozen() || vault.getParent().isSuspended()) {
                ImageView snowFlake = ((ImageView) convertView.findViewById(R.id.snowflakeIcon));
                snowFlake.setImageResource(vault.getParent().isSuspended() ? R.drawable.ic_vault_error_small: R.drawable.ic_snowflake);
                convertView.findViewById(R.id.snowflakeIcon).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.snowflakeIcon).setVisibility(View.GONE);
            }

            return(convertView);
        }
    }
}
