/*
 * Banner view that displays the current bulletin from BulletinHelper. Its primary button opens the
 * sign-up screen, and it can optionally show a dismiss button. configure decides whether the
 * banner is visible and rewires the buttons. Dismissing stores the bulletin's id and version in
 * preferences, so later configure calls keep it hidden until a newer version of that bulletin
 * appears.
 */
package com.landeria.onepassword.control

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.ActivityHelper
import com.landeria.onepassword.activity.B5SignUpActivity
import com.landeria.onepassword.bulletin.BulletinHelper
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.support.Utils

class BulletinBanner(context: Context) : ConstraintLayout(context) {

    private val title: TextView
    private val message: TextView
    private val positiveBtn: Button
    private val cancelBtn: Button

    init {
        inflate(context, R.layout.bulletin_banner, this)
        title = findViewById<View>(R.id.promotion_title) as TextView
        message = findViewById<View>(R.id.promotion_description) as TextView
        positiveBtn = findViewById<View>(R.id.positiveBtn) as Button
        cancelBtn = findViewById<View>(R.id.dismiss_btn) as Button

        // An empty click listener makes the banner clickable, so taps on its background are
        // consumed instead of passing through to views beneath it.
        setOnClickListener {}
    }

    /**
     * Returns this, so the call can be chained when the banner is added. Calling it again replaces
     * the button listeners.
     */
    fun configure(activity: Activity, showDismiss: Boolean): BulletinBanner {
        val bulletin = BulletinHelper.getBulletinBanner(activity)
        // Suppose the stored dismissed version is 3. Bulletin version 3 is hidden and version 4 is
        // shown. When showDismiss is false, any stored dismissal is ignored.
        if (bulletin == null || (showDismiss && bulletin.version <= MyPreferencesMgr.getDismissedBulletinBanner(activity, bulletin.id))) {
            setVisibility(View.GONE)
        } else {
            title.text = bulletin.title
            message.text = bulletin.message
            positiveBtn.text = bulletin.primaryBtn
            positiveBtn.setOnClickListener {
                // The sign-up screen is launched only when a network is available; otherwise a
                // connection-failed toast is shown.
                if (Utils.isNetworkAvailable(activity)) {

                    activity.startActivity(
                        Intent(activity, B5SignUpActivity::class.java)
                            .putExtra("EXTRA_TITLE", bulletin.shortTitle)
                            .putExtra("SIGNUP_URL", bulletin.url)
                            .putExtra("SHOW_MIGRATION_AFTER_SIGNUP", true)
                    )

                } else ActivityHelper.showToast(activity, R.string.ConnectionFailedMsg)
            }
            if (showDismiss) {
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.setOnClickListener {
                    // Saving the version here is what makes the check in configure hide this
                    // bulletin on later calls.
                    MyPreferencesMgr.setDismissedBulletinBanner(activity, bulletin.id, bulletin.version)
                    positiveBtn.isEnabled = false
                    setVisibility(View.GONE)
                }
            } else {
                // Without dismiss support the cancel button is hidden, so the dismissal record
                // cannot change from this banner.
                cancelBtn.visibility = View.GONE
            }
            // Visibility is set explicitly because an earlier configure call on this view may have
            // left it GONE.
            setVisibility(View.VISIBLE)
        }
        return this
    }
}
