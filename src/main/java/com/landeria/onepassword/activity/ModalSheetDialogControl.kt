/*
 * Base dialog fragment for a layout that shows as a centered Dialog on tablet layouts and as a
 * BottomSheetDialog otherwise. getTheme and onCreateDialog choose the theme and dialog type with
 * the same tablet test. onCreateView inflates the layout and shows the close button on tablets.
 * onStart attaches behavior on phones. On tablets behavior stays null, so later state changes on
 * it do nothing.
 */
package com.landeria.onepassword.activity

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

abstract class ModalSheetDialogControl(private val layoutResId: Int) : DialogFragment() {
    /**
     * Null until onStart runs on a phone layout. Subclasses use it to set the sheet state.
     */
    var behavior: BottomSheetBehavior<View>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate( layoutResId, container, false)

        // Allow user to close dialog (if applicable) by clicking on close button
        if (OnePassApp.isUsingTabletLayout(activity)) {
            view?.findViewById<ImageButton>(R.id.close_btn)?.apply {
                visibility = View.VISIBLE
                setOnClickListener { dismiss() }
            }
        }

        return view
    }

    override fun getTheme(): Int {
        return if (OnePassApp.isUsingTabletLayout(activity))
            R.style.AppTheme_AlertDialog
        else
            R.style.BottomSheetDialogTheme
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotating to landscape expands the sheet fully, overriding the half-expanded start.
        // Rotating to portrait leaves the state unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onStart() {
        super.onStart()
        // Skip STATE_COLLAPSED; expand fully in portrait, half-way in landscape
        if (!OnePassApp.isUsingTabletLayout(activity)) {
            // The fragment's view sits inside the bottom sheet container, so its parent is the
            // view that BottomSheetBehavior controls.
            val bottomSheet = requireView().parent as View
            behavior = BottomSheetBehavior.from(bottomSheet)
            // With skipCollapsed, dragging down moves straight from expanded to hidden, with no
            // collapsed stop.
            behavior?.skipCollapsed = true
            when {
                ActivityHelper.inLandscapeMode(activity) -> {
                    behavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }
                else -> {
                    behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (OnePassApp.isUsingTabletLayout(activity))
            Dialog(requireContext(), theme)
        else
            BottomSheetDialog(requireContext(), theme)
    }
}
