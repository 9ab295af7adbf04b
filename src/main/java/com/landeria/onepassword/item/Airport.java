/*
 * Defines the router item type that is stored in the shared item table. The constructor fixes its
 * type name and id. createFreshPropertiesList builds the ordered field list, with this type's own
 * fields placed ahead of the fields the superclass adds. setSubtitleInternal picks the network
 * name as the subtitle.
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
public class Airport extends GenericItem {

    /**
     * Every instance gets the router type name and type id here, and this class assigns the two
     * inherited fields nowhere else.
     */
    public Airport() {
        mTypeName = "wallet.computer.Router";
        mTypeId = CategoryEnum.ITEM_TYPE_ID_ROUTER;
    }

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        // List order is field order: these eight fields form one group, closed by setLastInGroup
        // on the disk password, and the superclass fields are appended after them at the end.
        List<ItemProperty> properties = new ArrayList<>();
        properties.add(new ItemProperty("name", R.string.lbl_BaseStationName));
        properties.add(new ItemPropertyPassword("password", R.string.lbl_BaseStationPwd));
        properties.add(new ItemProperty("server", R.string.lbl_ServerIpAddress));
        properties.add(new ItemProperty("airport_id", R.string.lbl_AirPort_Id));
        properties.add(new ItemProperty("network_name", R.string.lbl_Network_Name));
        properties.add(new ItemProperty("wireless_security",
                R.string.lbl_Wireless_Security,
                Enumerations.ItemPropertyTypeEnum.WIRELESS_SECURITY_TYPE));
        properties.add(new ItemPropertyPassword("wireless_password", R.string.lbl_Wireless_network_pwd));
        properties.add(new ItemPropertyPassword("disk_password", R.string.lbl_Attached_Storage_pwd)
                .setLastInGroup());

        properties.addAll(super.createFreshPropertiesList());

        return properties;
    }

    @Override
    public void setSubtitleInternal(JSONObject detailsJSon) throws AppInternalError {
        // Delegates to the inherited two-argument overload with the "network_name" key, so the
        // subtitle is taken from that field of the details JSON.
        setSubtitleInternal(detailsJSon, "network_name");
    }
}
