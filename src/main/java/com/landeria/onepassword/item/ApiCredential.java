package com.landeria.onepassword.item;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "item")
public class ApiCredential extends GenericItem {
    /**
     * There are no own fields or subtitle rule, so the inherited ones apply.
     */
    public ApiCredential() {
        mTypeName =  "b5.ApiCredential";
        mTypeId = 25;
    }
}
