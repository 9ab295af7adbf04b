/*
 * Shows a what's-new screen whose toolbar up arrow closes it, and marks the archive info as
 * displayed in preferences when created. A button opens the changelog in HelpActivity, and a share
 * action sends a plain-text link. On tablet layouts the window is resized on creation and on each
 * configuration change to a fixed fraction of the screen height.
 */
package com.landeria.onepassword.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.mgr.MyPreferencesMgr

class WhatsNewActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.whats_new_single_feature_activity)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = resources.getString(R.string.whats_new_title)
        }

        this.checkTabletLayout()
        findViewById<Button>(R.id.link_btn).setOnClickListener { finish() }

        // Recorded as soon as the screen is created, before the user does anything on it.
        MyPreferencesMgr.setArchiveInfoDisplayed(this, true)

        val button = findViewById<Button>(R.id.feature_btn)
        button?.visibility = View.VISIBLE
        button?.setOnClickListener {
            startActivity(HelpActivity.getStartActivityIntent(this@WhatsNewActivity,
                R.string.whats_new_title, R.string.changelog_url))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkTabletLayout()
    }

    private fun checkTabletLayout() {
        if (OnePassApp.isUsingTabletLayout(this)) {
            val width = ViewGroup.LayoutParams.WRAP_CONTENT

            /*
             * Make height 80% of the screen.
             */
            val metrics = resources.displayMetrics
            // For a display 2000 pixels tall this gives 1600, while the width wraps its content.
            val height = (metrics.heightPixels * 0.80).toInt()
            window.setLayout(width, height)
        }
    }

    /**
     * Both the up arrow and back end here, closing the screen.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val ret: Boolean
        when (item.itemId) {
            R.id.menu_share -> {
                share()
                ret = true
            }
            android.R.id.home -> {
                onBackPressed()
                ret = true
            }
            else -> ret = super.onOptionsItemSelected(item)
        }
        return ret
    }

    /**
     * Returns true without inflating a menu resource, so no items are added here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Builds an ACTION_SEND intent carrying plain text and wraps it in a chooser with no title, so
     * the user picks the receiving app.
     */
    fun share() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT,
                resources.getString(R.string.whats_new_share_link))
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }
}
