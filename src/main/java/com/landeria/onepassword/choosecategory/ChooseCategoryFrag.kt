/*
 * Bottom-sheet dialog fragment that lists the given categories and passes the chosen one to a
 * listener. In onCreateView it wraps the category values in an EntityEnumAdapter. It then wraps
 * that in a ChooseCategoryAdapter that holds this fragment so a row tap can close the sheet. The
 * result is attached to the sheet's RecyclerView under a fixed title.
 */
package com.landeria.onepassword.choosecategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ModalSheetDialogControl
import com.landeria.onepassword.adapter.EntityEnumAdapter
import com.landeria.onepassword.enums.EntityEnum

class ChooseCategoryFrag(
    private val onChooseCategoryListener: ChooseCategoryAdapter.OnChooseCategoryListener?,
    private val categoryValues: List<EntityEnum>
) : ModalSheetDialogControl(R.layout.list_dialog_bottom_sheet) {

    // Used by the framework when it re-creates the fragment; with no listener it dismisses itself.
    constructor() : this(null, emptyList())

    companion object {
        const val TAG = "ChooseCategoryBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Retaining the instance across configuration changes keeps the constructor's listener and
        // values, which are not saved to the Bundle.
        retainInstance = true
        // A missing listener means the no-argument constructor was used. The sheet closes, but a
        // View is still built because this method must return one.
        if (onChooseCategoryListener == null) {
            dismiss()
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Without a context no adapter is made, and the list is left with a null adapter and shows
        // nothing.
        val entityEnumAdapter = if (context != null) EntityEnumAdapter<EntityEnum>(
            context!!,
            categoryValues, true) else null

        val recyclerView = view.findViewById<RecyclerView>(R.id.list_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter =
            if (entityEnumAdapter != null)
                ChooseCategoryAdapter(context, this, onChooseCategoryListener, entityEnumAdapter)
            else
                null

        val listTitle = view.findViewById<TextView>(R.id.list_title)
        listTitle.text = getString(R.string.SelectAnItemCap)
        return view
    }
}
