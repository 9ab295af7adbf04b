/*
 * Holds the stored account key string for an account in user_personal_keys, with its id and
 * timestamps. getAccountKey turns that string into an AccountKey.
 */
package com.landeria.onepassword.b5.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.support.Utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "user_personal_keys")
public class UserPersonalKey {
    @Id
    @Column(name = "id")
    public long mId;
    @Column(name = "account_id")
    public long mAccountId;
    @Column(name = "created_at")
    public long mCreatedAt;
    @Column(name = "updated_at")
    public long mUpdatedAt;
    @Column(name = "key")
    public String mAccountKeyStringObf;

    public AccountKey getAccountKey() throws AppInternalError {
        // An empty or null key column returns null instead of an AccountKey, so callers must check
        // for null. Otherwise the string is converted by a Utils helper before it is parsed.
        return !TextUtils.isEmpty(mAccountKeyStringObf) ? new AccountKey(Utils.deobfuscate(mAccountKeyStringObf)) : null;
    }
}
