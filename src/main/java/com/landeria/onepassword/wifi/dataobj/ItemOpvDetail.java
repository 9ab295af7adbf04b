/*
 * Stored row holding an item's still-encrypted secure data, linked to its item through mItemId; id
 * defaults to -1.
 */
package com.landeria.onepassword.wifi.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="item_details")
public class ItemOpvDetail {
	@Column(name="id")
	@Id
    public long id = -1;
	@Column(name="item_id")
	public long mItemId;
	@Column(name="data")
	public String mSecureData;

	public ItemOpvDetail(){
	}
}
