/*
 * Shows a vault item's share page in a WebView inside a dialog or bottom sheet. onCreateView reads
 * the vault, item and account UUIDs from the arguments, finds the account, and runs
 * B5SyncAccountTask only to create a web session. When that task finishes, it builds the share URL
 * from the account's server and loads it. Once the page has loaded, a script from the assets gets
 * the session JSON put into it and runs in the page. The page then calls back through
 * ItemShareWebInterface to copy or share the link. onResume sizes the dialog on tablets and
 * expands the sheet on phones.
 */
package com.landeria.onepassword.activity

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.collection.B5SessionCollection
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.b5.sync.B5SyncAccountTask
import com.landeria.onepassword.b5.sync.SyncActionB5Iface
import com.landeria.onepassword.mgr.FileMgr
import com.landeria.onepassword.support.LogUtils
import com.landeria.onepassword.support.Utils
import com.landeria.onepassword.sync.result.SyncResult
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ItemShareFrag : ModalSheetDialogControl(R.layout.item_share_frag) {
    lateinit var webView: WebView
    private lateinit var spinner: ProgressBar
    /**
     * Set from the arguments in onCreateView and read again in onPageFinished to find the web
     * session that the script needs.
     */
    var account: Account? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val closeFrag = view.findViewById<ImageButton>(R.id.close_btn)
        closeFrag?.setOnClickListener { dismiss() }

        webView = view.findViewById(R.id.web_view)

        spinner = view.findViewById(R.id.spinner)
        // The spinner stays visible until a page finishes loading, so it never hides if no URL is
        // ever loaded.
        spinner.visibility = View.VISIBLE
        //
        // Get web session
        //
        val vaultUuid = arguments?.getString("VAULT_UUID")
        val itemUuid = arguments?.getString("itemUuid")
        val acctUuid = arguments?.getString("ACCOUNT_UUID")
        // If any argument or the account is missing, no session is created and the WebView is
        // never given a URL.
        if (vaultUuid != null && itemUuid != null && acctUuid != null) {
            account = AccountsCollection.getAccount(acctUuid)
            val acct = account
            if (acct != null) {
                B5SyncAccountTask(object : SyncActionB5Iface {
                    override fun onFinishB5Sync(syncResult: SyncResult) {
                        // The placeholders are replaced literally, so vault "v1" and item "i1"
                        // give mServer followed by "/native/share-item/v1/i1".
                        val itemUrl = acct.mServer +
                                ITEM_SHARE_PATH.replace("%_vaultUuid_%", vaultUuid, false)
                                        .replace("%_itemUuid_%", itemUuid, false)
                        webView.loadUrl(itemUrl)
                    }

                    override fun getContext(): Context = requireContext()

                    override fun getMasterPwd(): String = ""

                    // Dummy implementations
                    override fun onStartB5Sync() {}

                    override fun updateB5Progress(vararg params: String?) {}

                    override fun onCancelB5Sync(acctUuid: String?) {}

                    override fun refreshB5ResultSet() {}

                }, acct)
                        .setCreateWebSessionOnly()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }


        // JavaScript and DOM storage are needed by the share page and by the injected script,
        // which run once the URL loads.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Runs for every finished page, so the spinner hides after the first load.
                spinner.visibility = View.GONE

                val acct = account
                if (acct != null) {
                    // If no web session is stored for the account, no script is injected and the
                    // page stays as the server sent it.
                    B5SessionCollection.getWebSession(acct.mId)?.let { webSesion ->
                        try {
                            val js = FileMgr.inputStreamToString(activity?.assets?.open(ITEM_SHARE_SCRIPT_FILE))
                            // Only the first placeholder is replaced. escapeReplacement makes any
                            // "$" or "\" in the session JSON count as literal text, not as group
                            // references.
                            val regex = "_%SESSION_JSON_TOKEN%_".toRegex()
                            val newScript = js.replaceFirst(regex, Regex.escapeReplacement(acct.getJsonForWeb(webSesion).toString()))
                            view?.evaluateJavascript(newScript) { }
                        } catch (ex: Exception) {
                            // Failures while reading the asset or building the script are only
                            // logged, and the page is left without the session script.
                            LogUtils.logMsg("Cannot share item: ${Utils.getStacktraceString(ex)}")
                        }
                    }
                }
            }

            // Returns true for requests that Utils.isWebRequestAllowed rejects, so the WebView
            // does not navigate to them. Allowed URLs load in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean =
                !Utils.isWebRequestAllowed(requireActivity(), request.url.toString())
        }

        // The page script reaches copyLink and shareLink through a global named ItemShareAndroid.
        webView.addJavascriptInterface(ItemShareWebInterface(activity), JAVASCRIPT_OBJECT_NAME)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Tablets get a floating dialog sized from the window. Phones use the bottom sheet
        // behavior that ModalSheetDialogControl.onStart set up, which runs before onResume.
        if (OnePassApp.isUsingTabletLayout(activity)) {
            dialog?.window?.attributes?.apply {

                val displayMetrics = DisplayMetrics()

                // API 30 and later read the current window bounds. Older versions fill
                // displayMetrics from the default display. With no activity, the newer path gives
                // 0 by 0.
                val (width, height) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val visibleBounds = activity?.windowManager?.currentWindowMetrics?.bounds
                    Pair(visibleBounds?.width() ?: 0, visibleBounds?.height() ?: 0)
                } else {
                    activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                    Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
                }

                // Landscape 2000x1200 gives a 1200x960 dialog (60% width, 80% height). Portrait
                // 1200x2000 gives 1080x1200 (90% width, 60% height).
                val dimensionPercent = if (width > height) 0.6F else 0.9F
                val heightPercent = if (width > height) 0.8F else 0.6F
                this.width   = (width  * dimensionPercent).toInt()
                this.height  = (height * heightPercent).toInt()
                // The edited attributes are assigned back so that the window applies the new size.
                dialog?.window?.attributes = this
            }
        } else {
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        const val TAG: String = "ItemShareFrag"

        private const val ITEM_SHARE_PATH: String = "/native/share-item/%_vaultUuid_%/%_itemUuid_%"
        private const val ITEM_SHARE_SCRIPT_FILE: String = "js/b5-item-share.js"
        private const val JAVASCRIPT_OBJECT_NAME: String = "ItemShareAndroid"
    }

    /**
     * Holds the activity passed in at creation. The clipboard copy and the chooser go through it,
     * and a null link is ignored.
     */
    private class ItemShareWebInterface(private val activity: FragmentActivity?) {
        @JavascriptInterface
        fun copyLink(link: String?) {
            link?.let { ActivityHelper.copyValueToClipboard(activity, activity?.resources?.getString(R.string.ItemShareLinkClipboardProperty), it) }
        }

        @JavascriptInterface
        fun shareLink(link: String?) {
            link?.let {
                // Sends the link as plain text through a system chooser whose title is the
                // ShareTitle string.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, it)
                    type = "text/plain"
                }
                activity?.startActivity(Intent.createChooser(sendIntent, activity?.resources?.getString(R.string.ShareTitle)))
            }
        }
    }
}
