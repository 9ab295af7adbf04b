/*
 * Opens the permissions page URL in an external viewer and finishes at once, without showing any
 * screen of its own. The launch is tried only when a browser or a WebView is installed. The
 * no-browser toast covers both a failed check and a launch that throws ActivityNotFoundException.
 */
package com.landeria.onepassword.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.landeria.onepassword.R
import com.landeria.onepassword.support.Utils

/**
 * PermissionUsageActivity
 *
 * This activity opens the permissions page URL in a browser.
 */
class PermissionUsageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this

        if (Utils.isBrowserInstalled(context) || Utils.isWebViewInstalled(context)) {
            val qaPermissionsUrl = getString(R.string.url_permissions_page)
            val accessibilityIntent = Intent(Intent.ACTION_VIEW)
            accessibilityIntent.data = Uri.parse(qaPermissionsUrl)
            // The check above does not guarantee that some activity handles the view intent, so
            // the launch can still fail here.
            try {
                startActivity(accessibilityIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, getString(R.string.no_browser_error_toast_message), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, getString(R.string.no_browser_error_toast_message), Toast.LENGTH_SHORT).show()
        }

        // Close the PermissionsUsageActivity.
        finish()
    }
}
