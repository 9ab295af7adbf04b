package com.landeria.onepassword.b5.autofillpreview.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Represents Table associated with VaultB5.X data object. To accelerate access to autofill data structures
 * content is stored in DB as shadow table.
 */
@Entity
@Table(name = "autofill_appid")
public class AutofillPreviewAppId {

    @Id
    @Column(name = "id")
    public long mId;

    /**
     * Id of the owning autofill_data row. AutofillPreviewItem.init() sets only mAppIdData, so this
     * stays 0 until the caller assigns it.
     */
    @Column(name = "data_id")
    public long mDataId;

    @Column(name = "appid_data")
    public String mAppIdData;

    public AutofillPreviewAppId() {
    }
}
