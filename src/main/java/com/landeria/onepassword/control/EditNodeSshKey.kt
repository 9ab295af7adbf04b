/*
 * Expands an SSH key property into one child editor per sub-property, built once in init.
 * setEnabled then keeps the children in step with the parent: it hides the parent node itself and
 * passes the enabled flag down to every child.
 */
package com.landeria.onepassword.control

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.landeria.onepassword.item.GenericItem
import com.landeria.onepassword.item.ItemPropertyPassword
import com.landeria.onepassword.item.ItemPropertySshKey
import com.landeria.onepassword.mgr.RecordMgrB5

class EditNodeSshKey(topPanel: LinearLayout?, itemProperty: ItemPropertySshKey, item: GenericItem,
                     recordMgrB5: RecordMgrB5) : EditNode(topPanel, itemProperty) {

    /**
     * Filled only in init, in the order getPropertyList returns, and walked on each setEnabled
     * call.
     */
    private val mPropertyControls = ArrayList<AbstractNode>()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The container node stays hidden in both modes, so only its children can ever be seen.
        setVisibility(View.GONE)
        for (control in mPropertyControls) {
            control.isEnabled = enabled
            // Sub-fields are only shown in read mode and only when they hold a value
            control.visibility = if (!enabled && !TextUtils.isEmpty(control.itemProperty.value)) {
                View.VISIBLE
            } else
                View.GONE
        }
    }

    init {
        for (property in itemProperty.getPropertyList()) {
            val node: EditNode
            // Password sub-fields get the password editor, linked to the item and record manager
            // for auditing. Every other sub-field gets a plain single-line editor.
            if (property is ItemPropertyPassword) {
                node = EditNodePwd(topPanel, property).setForAuditing(item, recordMgrB5)
            } else {
                node = EditNode(topPanel, property)
                node.setSingleLine(true)
            }
            mPropertyControls.add(node)
        }
    }
}
