/*
 * A bottom sheet that lists which field types can be added to an item and forwards the chosen one
 * to the listener given at construction. isB5Item decides which enum values pass
 * supportsAddingField. Each kept value gets its label text from its labelResId before the adapter
 * receives the list.
 */
package com.landeria.onepassword.addfield

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ModalSheetDialogControl
import com.landeria.onepassword.enums.Enumerations

class AddFieldFrag(private val onAddFieldListener: AddFieldAdapter.OnAddFieldListener?,
    val isB5Item: Boolean) : ModalSheetDialogControl(R.layout.list_dialog_bottom_sheet) {

    // Used by the framework when it re-creates the fragment; with no listener it dismisses itself.
    constructor() : this(null, false)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Execution continues after dismiss, so the list, adapter and title are still built and
        // the view is returned even when there is no listener.
        if (onAddFieldListener == null) {
            dismiss()
        }

        val fieldTypes = mutableListOf<Enumerations.FieldTypeEnum>()
        Enumerations.FieldTypeEnum.values().forEach { fte ->
            if (fte.supportsAddingField(isB5Item))
                // context?.getString gives null when the fragment has no context, and that null is
                // what setLabelStr receives.
                fieldTypes.add(fte.setLabelStr(context?.getString(fte.labelResId)))
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val list = view.findViewById<RecyclerView>(R.id.list_recyclerview)
        list.layoutManager = LinearLayoutManager(context)

        val adapter = AddFieldAdapter(context, this, onAddFieldListener, fieldTypes)
        list.adapter = adapter

        val listTitle: TextView = view.findViewById(R.id.list_title)
        listTitle.text = getString(R.string.item_custom_field_dialog_add)

        return view
    }

    companion object {
        const val TAG = "AddFieldBottomSheet"
    }
}
