package com.landeria.onepassword.activity;

import com.landeria.onepassword.enums.EntityEnum;

/**
 * Implemented by hosts that are notified when the user selects an item.
 */
public interface ActivityLayoutListener {
    /**
     * Called when user selects item to show its content.
     * @param event the selected entity
     */
    void onItemSelected(EntityEnum event);
}
