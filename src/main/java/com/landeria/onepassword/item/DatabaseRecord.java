/*
 * Describes a database connection item. The constructor sets its type name and id.
 * createFreshPropertiesList builds three groups ahead of the inherited fields: the type alone,
 * then connection and credentials, then sid, alias and options. The subtitle is the host name.
 */
package com.landeria.onepassword.item;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

@Entity
@Table(name = "item")
public class DatabaseRecord extends GenericItem {

    public DatabaseRecord() {
        mTypeName = "wallet.computer.Database";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_DATABASE;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> properties = new ArrayList<>();
        // setLastInGroup on database_type makes the type a group of its own, shown first.
        properties.add(new ItemProperty("database_type", R.string.lbl_DatabaseType, Enumerations.ItemPropertyTypeEnum.DB_TYPE).setLastInGroup());
        properties.add(new ItemProperty("hostname", R.string.lbl_Server));
        // The port field, like sid, uses the NUMBER property type.
        properties.add(new ItemProperty("port", R.string.lbl_Port, Enumerations.ItemPropertyTypeEnum.NUMBER));
        properties.add(new ItemProperty("database", R.string.lbl_Database));
        properties.add(new ItemProperty("username", R.string.lbl_UserName));
        properties.add(new ItemPropertyPassword("password", R.string.lbl_Pwd).setLastInGroup());
        properties.add(new ItemProperty("sid", R.string.lbl_Sid, Enumerations.ItemPropertyTypeEnum.NUMBER));
        properties.add(new ItemProperty("alias", R.string.lbl_Alias));
        properties.add(new ItemProperty("options", R.string.lbl_Connection_options).setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) throws AppInternalError {
        // Subtitle comes from the "hostname" field through the inherited overload.
        setSubtitleInternal(detailsJSon, "hostname");
    }
}
