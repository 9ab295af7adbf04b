/*
 * Item list fragment for search results: it uses the search empty view, never shows the bulletin
 * banner, and holds a collapsing flag that callers set and read.
 */
package com.landeria.onepassword.activity;

public class SearchFrag extends ItemListFrag {

    private boolean isCollapsing;

    @Override
    protected void setEmptyView() {
        showEmptyViewForSearch(false);
    }

    public boolean isCollapsing() {
        return isCollapsing;
    }

    public void setCollapsing(boolean collapsing) {
        isCollapsing = collapsing;
    }

    @Override
    protected boolean canShowBulletinBanner() {
        return false;
    }
}
