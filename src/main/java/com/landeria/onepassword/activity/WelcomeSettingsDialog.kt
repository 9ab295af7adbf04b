/*
 * Dialog for the welcome settings: onCreateView inflates the layout, nests a
 * WelcomeSettingsFragment in it through the child fragment manager, and wires the OK button. Both
 * the OK button and any dismissal record the welcome as completed in MyPreferencesMgr, so closing
 * the dialog by either route counts as finishing it.
 */
package com.landeria.onepassword.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.landeria.onepassword.R
import com.landeria.onepassword.mgr.MyPreferencesMgr

class WelcomeSettingsDialog : DialogFragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val settingsContainer = inflater.inflate(R.layout.welcome_settings_activity, container, false)
        val transaction = childFragmentManager.beginTransaction()
        // Adding only when there is no saved state keeps a restored child fragment from being
        // added a second time after recreation.
        if (savedInstanceState == null) transaction.add(R.id.preference_fragment_layout, WelcomeSettingsFragment())
        transaction.commit()
        settingsContainer.findViewById<View>(R.id.OkBtn).setOnClickListener{
            MyPreferencesMgr.setWelcomeCompleted(activity)
            this.dismiss()
        }
        return settingsContainer
    }

    override fun onDismiss(dialog: DialogInterface) {
        MyPreferencesMgr.setWelcomeCompleted(activity)
        super.onDismiss(dialog)
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_WelcomeDialog
    }

    companion object {
        const val TAG = "WelcomeSettingsDialog"
    }
}
