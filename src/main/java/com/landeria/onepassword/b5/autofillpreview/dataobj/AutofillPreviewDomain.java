package com.landeria.onepassword.b5.autofillpreview.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Web domain (naked domain of one of the item's URLs) of an autofill_data row, kept in its own
 * table so logins can be matched by domain without decrypting them.
 */
@Entity
@Table(name = "autofill_domain")
public class AutofillPreviewDomain {

    @Id
    @Column(name = "id")
    public long mId;

    /**
     * Id of the owning autofill_data row. AutofillPreviewItem.init() sets only mWebDomain, so this
     * stays 0 until the caller assigns it.
     */
    @Column(name = "data_id")
    public long mDataId;

    @Column(name = "web_domain")
    public String mWebDomain;

    public AutofillPreviewDomain() {
    }
}
