/*
 * Holds one choice of a menu: its position, stored value and translated display text, with a debug
 * string of the three.
 */
package com.landeria.onepassword.b5.dataobj.templates;

public class MenuItem {

    public int mOrderNo;
    public String mValue;
    public String mValueI18;

    public MenuItem(int orderNo, final String value, final String i18n) {
        mOrderNo = orderNo;
        mValue = value;
        mValueI18 = i18n;
    }

    public String printInfo() {
        return "Pos:" + mOrderNo + " Value:" + mValue + " i18=>" + mValueI18;
    }
}
