/*
 * Defines the Unix-server item type. Its property list has three groups: server login (URL,
 * username, password), admin console login (URL, username, password), and descriptive and support
 * details. The base-class properties are appended after these groups, and the subtitle comes from
 * the "username" value.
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
@Table(name ="item")
public class UnixServer extends GenericItem {

    public UnixServer() {
        super();
        this.mTypeName = "wallet.computer.UnixServer";
        this.mTypeId = CategoryEnum.ITEM_TYPE_ID_UNIX_SERVER;
    }
    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> retList = new ArrayList<>();
        retList.add(new ItemProperty("url", R.string.lbl_Url, Enumerations.ItemPropertyTypeEnum.LINK));
        retList.add(new ItemProperty("username", R.string.lbl_UserName));
        ItemPropertyPassword password = new ItemPropertyPassword("password", R.string.lbl_Pwd);
        // The server password closes the first group, so the next three rows start the
        // admin-console group.
        retList.add(password.setLastInGroup());
        retList.add(new ItemProperty("admin_console_url", R.string.lbl_AdmConsoleUrl, Enumerations.ItemPropertyTypeEnum.LINK));
        retList.add(new ItemProperty("admin_console_username", R.string.lbl_AdmConsoleUsername));
        ItemPropertyPassword  pwd = new ItemPropertyPassword("admin_console_password", R.string.lbl_AdminConsolePwd);
        // The admin password ends the second group; the name, website and support rows that follow
        // form the third group, which ends at the support phone.
        retList.add(pwd.setLastInGroup());
        retList.add(new ItemProperty("name", R.string.lbl_Name));
        retList.add(new ItemProperty("website", R.string.lbl_Website, Enumerations.ItemPropertyTypeEnum.LINK));
        retList.add(new ItemProperty("support_contact_url", R.string.lbl_SupportUrl, Enumerations.ItemPropertyTypeEnum.LINK));
        retList.add(new ItemProperty("support_contact_phone", R.string.lbl_SupportPhone, Enumerations.ItemPropertyTypeEnum.PHONE).setLastInGroup());
        retList.addAll(super.createFreshPropertiesList());
        return retList;
    }
    @Override
    public void setSubtitleInternal(JSONObject contents) throws AppInternalError {
        setSubtitleInternal(contents, "username");
    }
}
