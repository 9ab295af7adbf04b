/*
 * Shows the account migration sheet and drives its screens from the AccountMigratorViewModel's
 * LiveData streams. onCreateView binds the views, then observes four streams: migrationDetails
 * picks the safe-state summary or the unsafe-state support prompt, migrationStatus switches
 * between the in-progress, success and failure screens, userDialog shows alert dialogs the view
 * model asks for, and closeMigration dismisses the sheet. Button listeners are replaced on each
 * screen change, so the screen set last decides what a tap does. Every support path goes through
 * contactSupport and then, after the long animation time, rewrites the text with
 * showPostUnsafeState or showPostFailureWarning.
 */
package com.landeria.onepassword.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.landeria.onepassword.R
import com.landeria.onepassword.activity.viewmodel.AccountMigratorViewModel
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.control.NavVault
import com.landeria.onepassword.control.NavigationController
import com.landeria.onepassword.diagnostics.DiagnosticReport
import com.landeria.onepassword.support.Utils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Passes R.layout.migration_dialog to ModalSheetDialogControl; onCreateView then looks up the
 * sheet's views by id in the view the superclass returns.
 */
class AccountMigrationDialog : ModalSheetDialogControl(R.layout.migration_dialog) {

    /**
     * Scoped to this fragment through viewModels(); its LiveData streams decide every screen the
     * sheet shows.
     */
    private val viewModel: AccountMigratorViewModel by viewModels()
    /**
     * Fetched once when the dialog object is built and used only after a successful migration, to
     * select the personal vault.
     */
    private val navController: NavigationController = OnePassApp.getNavController()

    /**
     * Stays 0 until onCreateView reads the platform's long animation duration; it times the fades
     * and the delay before each follow-up screen.
     */
    private var longAnimTime: Long = 0

    /**
     * These lateinit views are set only in onCreateView, so onConfigurationChanged and the
     * follow-up methods must run after it or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var header: ImageView
    private lateinit var otherProgressIcon: ImageView
    private lateinit var migrationTitle: TextView
    private lateinit var migrationBody: TextView
    private lateinit var positiveBtn: Button
    private lateinit var negativeBtn: Button
    /**
     * Holds the item, attachment and tag counts; shown by the safe-state summary and hidden by the
     * unsafe, failure, in-progress and follow-up screens.
     */
    private lateinit var migrationDetail: View

    companion object {

        const val TAG = "MigrationDialog"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        longAnimTime = resources.getInteger(android.R.integer.config_longAnimTime).toLong()

        header = view!!.findViewById(R.id.migration_header)
        val iconMovingData = view.findViewById<ImageView>(R.id.moving_data_icon)
        otherProgressIcon = view.findViewById(R.id.other_progress_icon)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        migrationTitle = view.findViewById(R.id.migration_title)
        migrationBody = view.findViewById(R.id.migration_body)
        val migrationLink = view.findViewById<TextView>(R.id.migration_link)
        migrationDetail = view.findViewById(R.id.migration_detail)

        val numItems = view.findViewById<TextView>(R.id.migration_items_num)
        val iconItems = view.findViewById<ImageView>(R.id.migration_items_icon)
        val textItems = view.findViewById<TextView>(R.id.migration_items)

        val numAttachments = view.findViewById<TextView>(R.id.migration_attachments_num)
        val iconAttachments = view.findViewById<ImageView>(R.id.migration_attachments_icon)
        val textAttachments = view.findViewById<TextView>(R.id.migration_attachments)

        val numTags = view.findViewById<TextView>(R.id.migration_tags_num)
        val iconTags = view.findViewById<ImageView>(R.id.migration_tags_icon)
        val textTags = view.findViewById<TextView>(R.id.migration_tags)

        positiveBtn = view.findViewById(R.id.migration_pos_btn)
        negativeBtn = view.findViewById(R.id.migration_neg_btn)

        // Tablets never let the header adjust its bounds; phones do so only in landscape.
        // onConfigurationChanged repeats this rule after rotation.
        header.adjustViewBounds = if (OnePassApp.isTabletDevice(context)) {
            false
        } else {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }
        // The outline reaches radius pixels below the view, so only its top two corners are
        // rounded. Example: with a height of 800 and a radius of 16 the rect runs to 816, and its
        // rounded bottom corners lie past the visible edge.
        view.outlineProvider = object : ViewOutlineProvider() {

            override fun getOutline(view: View, outline: Outline) {

                val radius = resources.getDimensionPixelSize(R.dimen.help_loading_bkg_radius)
                outline.setRoundRect(0, 0, view.width, view.height + radius, radius.toFloat())
            }
        }
        // Clipping makes the drawn content follow the outline, not just the shadow, giving the
        // sheet its rounded top.
        view.clipToOutline = true

        // Chooses between the migration summary for an account in a safe state and a support
        // prompt otherwise; the unsafe branch never calls migrate.
        viewModel.migrationDetails.observe(viewLifecycleOwner, Observer { migrationDetails ->
            if (migrationDetails.isSafeState) {
                numItems.text = migrationDetails.itemCount.toString()
                // getQuantityString picks the plural form from the count, so in English an
                // itemCount of 1 takes the "one" form and 5 the "other" form.
                textItems.text = resources.getQuantityString(R.plurals.b5_migration_items, migrationDetails.itemCount)
                numAttachments.text = migrationDetails.attachmentCount.toString()
                textAttachments.text = resources.getQuantityString(R.plurals.b5_migration_attachments, migrationDetails.attachmentCount)
                numTags.text = migrationDetails.tagCount.toString()
                textTags.text = resources.getQuantityString(R.plurals.b5_migration_tags, migrationDetails.tagCount)
                migrationTitle.text = getString(R.string.b5_migration_title)
                // firstMigration selects between the full and the partial body text.
                migrationBody.setText(if (migrationDetails.firstMigration) R.string.b5_migration_body else R.string.b5_migration_body_partial)
                iconItems.setImageResource(R.drawable.ic_items)
                iconAttachments.setImageResource(R.drawable.ic_attachments)
                iconTags.setImageResource(R.drawable.ic_tags)
                migrationDetail.visibility = View.VISIBLE

                // Starting migration disables only the negative button; both buttons disappear
                // later, when the status stream reports IN_PROGRESS_PRE_SYNC.
                positiveBtn.setOnClickListener {
                    negativeBtn.isEnabled = false
                    viewModel.migrate()
                }

                // Cancelling first asks for confirmation in a dialog that back presses and outside
                // taps cannot close, so one of its two buttons must be chosen.
                negativeBtn.setOnClickListener {
                    positiveBtn.isEnabled = false

                    val cancelConfirmationOnClick = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                dialog.dismiss()
                                viewModel.migrate()
                            }

                            else -> {
                                viewModel.cancel()
                                dialog.dismiss()
                                dismiss()
                            }
                        }
                    }

                    MaterialAlertDialogBuilder(context as Context, R.style.ThemeOverlay_App_MaterialAlertDialog)
                        .setTitle(getString(R.string.b5_migration_cancel_title))
                        .setMessage(getString(R.string.b5_migration_cancel_body))
                        .setPositiveButton(getString(R.string.b5_migration_cancel_pos_btn), cancelConfirmationOnClick)
                        .setNegativeButton(getString(R.string.b5_migration_cancel_neg_btn), cancelConfirmationOnClick)
                        .setCancelable(false)
                        .show()
                }
            } else {
                // User in unsafe state -> Migration is NOT ALLOWED!

                migrationTitle.text = getString(R.string.b5_migration_unsafe_state_title)
                migrationBody.text = getString(R.string.b5_migration_unsafe_state_body)

                // This branch sets no counts, so the count area is hidden.
                migrationDetail.visibility = View.GONE

                // The positive button becomes a support request: it contacts support and, after
                // longAnimTime, appends the follow-up text to the unsafe-state body.
                positiveBtn.isEnabled = true
                positiveBtn.text = getString(R.string.b5_migration_fail_email_support_btn)
                positiveBtn.setOnClickListener {

                    negativeBtn.isEnabled = false
                    // The context comes from the view model's itemTaskCallback, not the fragment,
                    // and is passed on to showPostUnsafeState for its colour lookup.
                    val context = viewModel.itemTaskCallback.context

                    // Contact support
                    contactSupport(context)

                    // Show follow-up message
                    positiveBtn.postDelayed(
                        { showPostUnsafeState(context) },
                        longAnimTime
                    )
                }

                negativeBtn.isEnabled = true
                // Here the cancel confirmation offers support instead of migration: its positive
                // button runs the same support path as the positive button above, and any other
                // button cancels and closes both dialogs.
                negativeBtn.setOnClickListener {

                    positiveBtn.isEnabled = false

                    val cancelConfirmationOnClick = DialogInterface.OnClickListener { dialog, which ->

                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                dialog.dismiss()

                                val context = viewModel.itemTaskCallback.context

                                // Contact support
                                contactSupport(context)

                                // Show follow-up message
                                negativeBtn.postDelayed(
                                    { showPostUnsafeState(context) },
                                    longAnimTime
                                )

                            }
                            else -> {
                                viewModel.cancel()
                                dialog.dismiss()
                                // this is the sheet, since a Kotlin lambda has no receiver of its
                                // own; dialog is the confirmation.
                                this.dismiss()
                            }
                        }
                    }

                    MaterialAlertDialogBuilder(
                        negativeBtn.context,
                        R.style.ThemeOverlay_App_MaterialAlertDialog
                    )
                        .setTitle(getString(R.string.b5_migration_cancel_title))
                        .setMessage(getString(R.string.b5_migration_cancel_body))
                        .setPositiveButton(
                            getString(R.string.b5_migration_fail_email_support_btn),
                            cancelConfirmationOnClick
                        )
                        .setNegativeButton(
                            getString(R.string.b5_migration_cancel_neg_btn),
                            cancelConfirmationOnClick
                        )
                        .setCancelable(false)
                        .show()
                }
            }
        })

        // Drives the progress, success and failure screens; a null status is ignored, so nothing
        // changes until the view model reports one.
        viewModel.migrationStatus.observe(viewLifecycleOwner, Observer { migrationStatus ->

            migrationStatus ?: return@Observer

            val iconSuccess = R.drawable.ic_success
            val iconError = R.drawable.ic_error

            when (migrationStatus) {

                AccountMigratorViewModel.MigrationStatus.SUCCESS -> {

                    val spannable = SpannableString(getString(R.string.b5_migration_success_link))

                    // One ClickableSpan covers the whole link string, from 0 to its length, so a
                    // tap anywhere on it opens HelpActivity with the link's title and address
                    // resources.
                    spannable.setSpan(
                        object : ClickableSpan() {

                            override fun onClick(widget: View) {
                                val context = this@AccountMigrationDialog.context as Context
                                val intent = HelpActivity.getStartActivityIntent(
                                    context,
                                    R.string.b5_migration_success_link,
                                    R.string.b5_migration_success_link_address
                                )
                                startActivity(intent)
                            }

                            // super applies the link colour and underline; the underline is then
                            // turned off so only the colour marks the link.
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                            }
                        },
                        0,
                        spannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    migrationLink.text = spannable
                    // Without LinkMovementMethod the TextView does not pass taps on to the
                    // ClickableSpan.
                    migrationLink.movementMethod = LinkMovementMethod.getInstance()

                    migrationTitle.text = getString(R.string.b5_migration_success_title)
                    migrationBody.text = getString(R.string.b5_migration_success_body)

                    migrationLink.visibility = View.VISIBLE

                    positiveBtn.isEnabled = true
                    positiveBtn.visibility = View.VISIBLE
                    positiveBtn.text = getString(R.string.b5_migration_continue_btn)

                    // Continue dismisses the sheet, may finish the hosting activity and then,
                    // after a delay, points MainActivity at the personal vault if it is the
                    // current activity.
                    positiveBtn.setOnClickListener {

                        this.dismiss()

                        // Picks the wait before the vault selection. From SettingsActivity it
                        // finishes the activity and waits the medium animation time before the
                        // current activity is read; from OP8MigrationActivity it opens the account
                        // URL and finishes with no wait; from any other host the wait is 0.
                        val delay = if (activity is SettingsActivity) {
                            val duration = positiveBtn.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
                            (activity as SettingsActivity).finish()
                            duration
                        } else {
                            if (activity is OP8MigrationActivity) {
                                // The account is looked up by the view model's accountUuid; its
                                // email, key and server feed B5Utils.getOp8AddAccountURLString,
                                // and the resulting URL is opened with ACTION_VIEW.
                                val account = AccountsCollection.getAccount(viewModel.accountUuid)
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        B5Utils.getOp8AddAccountURLString(
                                            account.mEmail,
                                            account.accountKey,
                                            account.mServer
                                        )
                                    )
                                )

                                startActivity(intent)

                                (activity as OP8MigrationActivity).finish()
                            }
                            0L
                        }

                        // Runs on the main looper after the delay; if there is no current
                        // activity, or it is not MainActivity, nothing happens.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val currentActivity = ActivityLifecycleHandler.getCurrentActivity() ?: return@postDelayed
                            if (currentActivity is MainActivity) {
                                // Select personal vault
                                navController.selectNavElement(NavVault(viewModel.personalVault))

                                // Load categories
                                currentActivity.onNavMenuItemSelected(NavMenuFrag.NavMenuItem.CATEGORIES)
                                currentActivity.refreshRightFrag(false)
                            }
                        }, delay)
                    }

                    negativeBtn.visibility = View.GONE

                    // Both in-progress views fade to transparent over longAnimTime and are set
                    // GONE only when the fade ends, while the result icon fades in from alpha 0 in
                    // their place.
                    iconMovingData.animate()
                        .alpha(0f)
                        .setDuration(longAnimTime)
                        .setListener(
                            object : AnimatorListenerAdapter() {

                                override fun onAnimationEnd(animation: Animator) {
                                    iconMovingData.visibility = View.GONE
                                }
                            }
                        )

                    progressBar.animate()
                        .alpha(0f)
                        .setDuration(longAnimTime)
                        .setListener(
                            object : AnimatorListenerAdapter() {

                                override fun onAnimationEnd(animation: Animator) {
                                    progressBar.visibility = View.GONE
                                }
                            }
                        )

                    otherProgressIcon.setImageResource(iconSuccess)
                    otherProgressIcon.visibility = View.VISIBLE
                    otherProgressIcon.alpha = 0f
                    otherProgressIcon.animate()
                        .alpha(1f)
                        .setDuration(longAnimTime)
                }

                // Failure follows the unsafe-state pattern but keeps the progress area: the
                // positive button contacts support and later calls showPostFailureWarning, and the
                // negative button's confirmation offers support or cancels.
                AccountMigratorViewModel.MigrationStatus.FAILURE -> {

                    migrationTitle.text = getString(R.string.b5_migration_fail_title)
                    migrationBody.text = getString(R.string.b5_migration_fail_body)

                    migrationDetail.visibility = View.GONE

                    // Both buttons are shown and enabled again, because IN_PROGRESS_PRE_SYNC hid
                    // them and the tap that started migration disabled the negative one.
                    positiveBtn.isEnabled = true
                    positiveBtn.visibility = View.VISIBLE
                    positiveBtn.text = getString(R.string.b5_migration_fail_email_support_btn)
                    positiveBtn.setOnClickListener {

                        negativeBtn.isEnabled = false
                        val context = viewModel.itemTaskCallback.context

                        // Contact support
                        contactSupport(context)

                        // Show follow-up message
                        positiveBtn.postDelayed({ showPostFailureWarning(context) }, longAnimTime)
                    }

                    negativeBtn.isEnabled = true
                    negativeBtn.visibility = View.VISIBLE
                    negativeBtn.setOnClickListener {

                        positiveBtn.isEnabled = false

                        // Positive contacts support and schedules the failure follow-up; any other
                        // button cancels in the view model and closes both the confirmation and
                        // the sheet.
                        val cancelConfirmationOnClick = DialogInterface.OnClickListener { dialog, which ->

                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    dialog.dismiss()

                                    val context = viewModel.itemTaskCallback.context

                                    // Contact support
                                    contactSupport(context)

                                    // Show follow-up message
                                    negativeBtn.postDelayed(
                                        { showPostFailureWarning(context) },
                                        longAnimTime
                                    )

                                }
                                else -> {
                                    viewModel.cancel()
                                    dialog.dismiss()
                                    this.dismiss()
                                }
                            }
                        }

                        MaterialAlertDialogBuilder(
                            negativeBtn.context,
                            R.style.ThemeOverlay_App_MaterialAlertDialog
                        )
                            .setTitle(getString(R.string.b5_migration_cancel_email_support_title))
                            .setMessage(getString(R.string.b5_migration_cancel_email_support_body))
                            .setPositiveButton(
                                getString(R.string.b5_migration_fail_email_support_btn),
                                cancelConfirmationOnClick
                            )
                            .setNegativeButton(
                                getString(R.string.b5_migration_cancel_email_support_fix_myself_btn),
                                cancelConfirmationOnClick
                            )
                            .setCancelable(false)
                            .show()
                    }

                    // Same fades as on success, ending on the error icon.
                    iconMovingData.animate()
                        .alpha(0f)
                        .setDuration(longAnimTime)
                        .setListener(
                            object : AnimatorListenerAdapter() {

                                override fun onAnimationEnd(animation: Animator) {
                                    iconMovingData.visibility = View.GONE
                                }
                            }
                        )

                    progressBar.animate()
                        .alpha(0f)
                        .setDuration(longAnimTime)
                        .setListener(
                            object : AnimatorListenerAdapter() {

                                override fun onAnimationEnd(animation: Animator) {
                                    progressBar.visibility = View.GONE
                                }
                            }
                        )

                    otherProgressIcon.setImageResource(iconError)
                    otherProgressIcon.visibility = View.VISIBLE
                    otherProgressIcon.alpha = 0f
                    otherProgressIcon.animate()
                        .alpha(1f)
                        .setDuration(longAnimTime)
                }

                // Migration has begun: the buttons and the count area disappear and the
                // moving-data icon and progress bar appear.
                AccountMigratorViewModel.MigrationStatus.IN_PROGRESS_PRE_SYNC -> {

                    positiveBtn.visibility = View.GONE
                    negativeBtn.visibility = View.GONE
                    iconMovingData.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    migrationDetail.visibility = View.GONE

                    migrationTitle.text = getString(R.string.b5_migration_copy_title)
                    migrationBody.text = getString(R.string.b5_migration_copy_body)
                }

                AccountMigratorViewModel.MigrationStatus.IN_PROGRESS_COPYING_DATA -> {
                    // No UI change for this state
                }
            }
        })

        // Shows any alert the view model asks for, built from resource ids. The negative button is
        // added only when negativeBtnResId is non-null, the dialog cannot be cancelled, and the
        // click listeners come from the view model, so what the buttons do is decided there.
        viewModel.userDialog.observe(viewLifecycleOwner, Observer { userDialog ->

            val builder = AlertDialog.Builder(activity as Context)
                .setTitle(userDialog.titleResId)
                .setMessage(userDialog.messageResId)
                .setPositiveButton(userDialog.positiveBtnResId, userDialog.positiveOnClickListener)
                .setCancelable(false)

            userDialog.negativeBtnResId?.let { negativeBtnResId ->
                builder.setNegativeButton(negativeBtnResId, userDialog.negativeOnClickListener)
            }

            builder.show()
        })

        // Only true closes the sheet; false leaves it open.
        viewModel.closeMigration.observe(viewLifecycleOwner, Observer { close ->

            if (close) {
                this.dismiss()
            }
        })

        return view
    }

    /**
     * Reapplies the header bounds rule from onCreateView after rotation and sets center-crop
     * scaling, which onCreateView does not set.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        header.adjustViewBounds = if (OnePassApp.isTabletDevice(context)) {
            false
        } else {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }
        header.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    /**
     * Theme resource this dialog uses in place of the default one.
     */
    override fun getTheme(): Int {
        return R.style.AppTheme_WelcomeDialog
    }

    /**
     * On phones the sheet opens full height, expanded and fixed in place; tablets keep the dialog
     * as the superclass builds it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)

        if (!OnePassApp.isTabletDevice(context)) {
            // Runs when the dialog is shown; the cast relies on the superclass producing a
            // BottomSheetDialog, and if no design_bottom_sheet view is found the sheet keeps its
            // default size and behaviour.
            dialog.setOnShowListener { d ->
                val bottomSheetDialog = d as BottomSheetDialog
                val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    // Show the sheet at full height, expanded and not draggable
                    val lp = bottomSheet.layoutParams
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    bottomSheet.layoutParams = lp
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.isDraggable = false
                }
            }
        }
        return dialog
    }

    /**
     * Tries three routes in order: an email with the HTML diagnostic report when an email app is
     * installed, else the contact page in HelpActivity with diagnostics when the network is up,
     * else a connection-failed toast. The context is used only for these checks and the toast; the
     * email and help page use this fragment's activity.
     */
    private fun contactSupport(context: Context) {
        if (Utils.hasEmailAppInstalled(context)) {
            Utils.sendEmailWithDiagnostics(
                this.activity,
                getString(R.string.AppNameFull),
                DiagnosticReport(this.activity).diagnosticReportAsHtml
            )

        } else if (Utils.isNetworkAvailable(context)) {

            val intent = HelpActivity.getStartActivityIntentWithDiagnostics(
                this.activity as Activity,
                R.string.ContactUs,
                R.string.url_contact_page,
                null
            )

            // The help page is started from whatever activity is current, not from this fragment.
            ActivityLifecycleHandler.getCurrentActivity().startActivity(intent)

        } else {

            ActivityHelper.showToast(context, R.string.ConnectionFailedMsg)
        }
    }

    /**
     * Turns the failure screen into a follow-up: warning icon, new title, a body ending in the
     * support email in the link colour, Continue to close, and Contact support to contact again
     * and close after longAnimTime.
     */
    private fun showPostFailureWarning(context: Context) {

        otherProgressIcon.setImageResource(R.drawable.ic_warning)

        migrationTitle.text = getString(R.string.b5_migration_fail_after_email_support_title)
        migrationDetail.visibility = View.GONE

        val contactUsEmail = getString(R.string.b5_migration_fail_after_email_support_body_email)

        // The colour span starts where the email begins. Example: a 30-character body plus a space
        // and a 20-character email give 51 characters, so the colour covers 31 to 51, the email
        // alone.
        val builder = StringBuilder()
        builder.append(getString(R.string.b5_migration_fail_after_email_support_body))
        builder.append(" $contactUsEmail")

        // Apply a different color for the email text
        val finalText: CharSequence = builder
        val spannable = SpannableString(finalText)

        val linkColor = ContextCompat.getColor(context, R.color.link_text_color_sel)
        spannable.setSpan(
            ForegroundColorSpan(linkColor),
            builder.length - contactUsEmail.length,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        migrationBody.text = spannable

        positiveBtn.isEnabled = true
        positiveBtn.text = getString(R.string.b5_migration_continue_btn)
        positiveBtn.setOnClickListener {
            this.dismiss()
        }

        negativeBtn.isEnabled = true
        negativeBtn.text = getString(R.string.ContactSupportBtn)
        negativeBtn.setOnClickListener {
            contactSupport(context)

            negativeBtn.postDelayed(
                { this.dismiss() },
                longAnimTime
            )
        }
    }

    /**
     * Like showPostFailureWarning, but keeps the icon and title and builds the body from the text
     * already shown, then ".", a blank line, the follow-up sentence and the support email.
     * StringBuilder copies only the characters, so any spans in the earlier body are not kept.
     */
    private fun showPostUnsafeState(context: Context) {

        val contactUsEmail = getString(R.string.b5_migration_fail_after_email_support_body_email)

        val builder = StringBuilder()
        builder.append(migrationBody.text)
        builder.append(".\n\n")
        builder.append(getString(R.string.b5_migration_fail_after_email_support_body))
        builder.append(" $contactUsEmail")

        // Apply a different color for the email text
        val finalText: CharSequence = builder
        val spannable = SpannableString(finalText)

        val linkColor = ContextCompat.getColor(context, R.color.link_text_color_sel)
        // Span bounds work as in showPostFailureWarning, from builder length minus email length to
        // the end.
        spannable.setSpan(
            ForegroundColorSpan(linkColor),
            builder.length - contactUsEmail.length,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        migrationBody.text = spannable

        positiveBtn.isEnabled = true
        positiveBtn.text = getString(R.string.b5_migration_continue_btn)
        positiveBtn.setOnClickListener {
            this.dismiss()
        }

        negativeBtn.isEnabled = true
        negativeBtn.text = getString(R.string.ContactSupportBtn)
        // Contacts support again, then closes the sheet after longAnimTime.
        negativeBtn.setOnClickListener {
            contactSupport(context)

            negativeBtn.postDelayed(
                { this.dismiss() },
                longAnimTime
            )
        }
    }
}
