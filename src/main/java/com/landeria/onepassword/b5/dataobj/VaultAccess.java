/*
 * Persists one vault_access row: the ACL, its version, the lease timeout and the encrypted vault
 * key for a vault. A non-persisted link to the owning VaultB5 is set by callers through setParent.
 */
package com.landeria.onepassword.b5.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vault_access")
public class VaultAccess {
    @Id
    @Column(name = "id")
    public long mId;

    @Column(name = "vault_id")
    public long mVaultId;
    /**
     * All ACL flags in one long; the value is stored as read and never interpreted here.
     */
    @Column(name = "acl")
    public long mCombinedACL;
    @Column(name = "version")
    public int mACLVersion;
    @Column(name = "lease_timeout")
    public int mMaxLeaseTimeout;
    @Column(name = "enc_vault_key")
    public String mEncVaultKey;
    @Column(name = "created_at")
    public long mCreatedAt;
    @Column(name = "updated_at")
    public long mUpdatedAt;

    /**
     * Not a column, so it is null after loading until setParent is called.
     */
    private VaultB5 mVaultB5;

    public VaultB5 getParent() {
        return mVaultB5;
    }
    public void setParent(VaultB5 vaultB5) {
        mVaultB5 = vaultB5;
    }
}
