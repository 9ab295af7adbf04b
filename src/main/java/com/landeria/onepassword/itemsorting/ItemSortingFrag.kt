/*
 * Shows a bottom sheet listing every sorting type. It reads the saved sort and direction from
 * preferences and hands them, together with the listener, to ItemSortingAdapter. The listener can
 * only come through the constructor. When the sheet is built with the no-argument constructor,
 * which Android uses when recreating a fragment, it closes itself right after creating its view.
 */
package com.landeria.onepassword.itemsorting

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
import com.landeria.onepassword.mgr.MyPreferencesMgr

/**
 * Dialog shown as bottom sheet enabling change of sorting attributes on item list.
 */
class ItemSortingFrag : ModalSheetDialogControl {
    var onSortItemListener: ItemSortingAdapter.OnSortItemListener?

    // Constructors
    constructor() : super(R.layout.list_dialog_bottom_sheet) {
        onSortItemListener = null
    }

    constructor(onSortItemListener: ItemSortingAdapter.OnSortItemListener?) : super(R.layout.list_dialog_bottom_sheet) {
        this.onSortItemListener = onSortItemListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_recyclerview)
        val selectedSort = MyPreferencesMgr.getItemListSortingType(requireContext())
        val isDescending = MyPreferencesMgr.isItemListOrderedDescending(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ItemSortingAdapter(context, this, selectedSort, isDescending, onSortItemListener, sortingActions)
        val titleView = view.findViewById<TextView>(R.id.list_title)
        titleView.text = getString(R.string.sorting_header)
        // With no listener, tapping a row would only close the sheet, so it is dismissed at once.
        // The view is still returned because onCreateView must return a non-null View.
        if (onSortItemListener == null) dismiss()
        return view
    }

    /**
     * Lists all enum values in declaration order. The adapter depends on this order matching the
     * ordinals to mark the selected row.
     */
    private val sortingActions: List<Enumerations.SortingType>
        get() = Enumerations.SortingType.values().toList()

    companion object {
        const val TAG = "ItemSortingBottomSheet"
    }
}
