/*
 * Records the vaults deleted and created during a sync as uuid and name pairs, in the order they
 * are added. Both getters return null rather than an empty list when nothing was recorded, so
 * callers must check for null.
 */
package com.landeria.onepassword.b5.sync.obj;

import com.landeria.onepassword.b5.dataobj.VaultB5;

import java.util.ArrayList;
import java.util.List;

public class AccountSyncDelta {

    private List<VaultDelta> mDeletedVaults = new ArrayList<>();
    private List<VaultDelta> mAddedVaults = new ArrayList<>();


    /**
     * Inner, non-static class, so each instance is tied to an enclosing AccountSyncDelta.
     */
    public class VaultDelta {

        public String mVaultUuid;
        public String mVaultName;

        public VaultDelta(String vaultUUID, String vaultName) {
            mVaultName = vaultName;
            mVaultUuid = vaultUUID;
        }
    }


    public void addDeletedVault(VaultB5 vault) {
        mDeletedVaults.add(new VaultDelta(vault.mUuid, vault.getName()));
    }

    public void addCreatedVault(VaultB5 vault) {
        mAddedVaults.add(new VaultDelta(vault.mUuid, vault.getName()));
    }

    public List<VaultDelta> getAddedVaultDeltas() {
        // An empty list is reported as null, so "no changes" and null look the same to callers.
        return (!mAddedVaults.isEmpty() ? mAddedVaults : null);
    }

    public List<VaultDelta> getDeletedVaultDeltas() {
        return (!mDeletedVaults.isEmpty() ? mDeletedVaults : null);
    }
}
