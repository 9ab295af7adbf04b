/*
 * Read-only holder for one quick-menu entry: its action enum, a title and an optional icon, read
 * back through getters.
 */
package com.landeria.onepassword.quickmenu;

import android.graphics.drawable.Drawable;

import com.landeria.onepassword.support.CommonConstants;

public class ActionItem {

    private CommonConstants.QA_ACTIONEnum mQAAction;
    private String title;
    private Drawable icon;

    public ActionItem(CommonConstants.QA_ACTIONEnum Id, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.mQAAction = Id;
    }

    /**
     * Leaves the icon null; QuickAction.addActionItem passes it to the ImageView unchanged.
     */
    public ActionItem(CommonConstants.QA_ACTIONEnum Id, String title) {
        this(Id, title, null);
    }

    public String getTitle() {
        return this.title;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public CommonConstants.QA_ACTIONEnum getActionId() {
        return mQAAction;
    }
}
