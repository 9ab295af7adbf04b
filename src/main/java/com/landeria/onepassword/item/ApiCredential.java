/*
 * Declares an API-credential item type that only sets its type name and id and keeps all other
 * behaviour from GenericItem.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.enums.CategoryEnum;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "item")
public class ApiCredential extends GenericItem {
    public ApiCredential() {
        mTypeName =  "b5.ApiCredential";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_API_CREDENTIAL;
    }
}
