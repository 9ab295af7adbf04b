/*
 * Builds one HTML diagnostics page from the static fields of DiagnosticReport and the app version,
 * app log and sync log held by the report instance. The constructor loads header, stylesheet and
 * footer fragments from the app assets. getDiagnosticReportAsHtml then calls the section builders
 * in a fixed order, each appending markup to the shared htmlBody buffer, and wraps that body in
 * the loaded fragments. The preferences and vault sections are added only when
 * AppData.isAppConfigured is true, and the summary text also depends on that flag.
 */
package com.landeria.onepassword.diagnostics;

import android.content.res.Resources;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Both buffers are instance fields that are never cleared, so each call to
 * getDiagnosticReportAsHtml appends to what earlier calls left behind; one instance is meant to
 * produce one report.
 */
public class HTMLGenerator {
    /**
     * Installer package name that addSummaryInfo swaps for a readable store name in the version
     * line.
     */
    private static final String PACKAGE_NAME_GOOGLE_PLAY = "com.android.vending";
    /**
     * Section builders append here in call order; the finished body is later copied into
     * htmlSource between the head and the footer.
     */
    private StringBuffer htmlBody = new StringBuffer();
    DiagnosticReport mDiagnosticReport;
    private Resources mResources;
    /**
     * Holds the whole page: header fragment, stylesheet fragment, the head close and
     * body/container open tags, the body, then the footer fragment.
     */
    StringBuffer htmlSource = new StringBuffer();
    /**
     * Header, footer and stylesheet fragments are read once in the constructor and are the empty
     * string if an asset could not be read.
     */
    private String htmlHeader;
    private String htmlFooter;
    private String htmlBootstrapCSS;

    public HTMLGenerator(DiagnosticReport aDiagnosticReport) {
        mDiagnosticReport = aDiagnosticReport;
        // mResources must be set before the asset reads below, because getAssetFileAsString uses
        // it to build its error message.
        mResources = aDiagnosticReport.getContext().getResources();
        htmlHeader = getAssetFileAsString("diagnostics/header.html");
        htmlFooter = getAssetFileAsString("diagnostics/footer.html");
        htmlBootstrapCSS = getAssetFileAsString("diagnostics/bootstrap_css.html");
    }

    /**
     * Generate the HTML version of the report.
     *
     * @return The report as a string of HTML.
     */
    public String getDiagnosticReportAsHtml() {
        // The call order here is the order of sections on the page: title, summary, device, then
        // optionally preferences and vaults, then backup, log and sync history.
        addTitle();
        addSummaryInfo();

        // Add a separator after the Summary section
        htmlBody.append("<hr>");

        addDeviceInfo();
        // Preferences and vaults are skipped for an unconfigured app, and so are the separators in
        // front of them.
        if(DiagnosticReport.AppData.isAppConfigured) {
            htmlBody.append("<hr>");
            addPrefInfo();

            htmlBody.append("<hr>");
            addVaultInfo();
        }

        htmlBody.append("<hr>");
        addBackupData();

        htmlBody.append("<hr>");
        // The app log and sync history follow each other with no separator between them.
        addAppLog();
        addSyncHistory();

        htmlSource.append(htmlHeader);
        htmlSource.append(htmlBootstrapCSS);
        // The head is closed here, after the stylesheet, so the header fragment is expected to end
        // with the head still open.
        htmlSource.append("</head>");
        htmlSource.append("<body>");
        // This method appends no closing tags for this container div or for the body after the
        // section markup.
        htmlSource.append("<div class=\"container\">");
        htmlSource.append(htmlBody);
        htmlSource.append(htmlFooter);
        // The complete page text is written to the app log before it is returned.
        LogUtils.logMsg(htmlSource.toString());
        return htmlSource.toString();
    }

    /**
     * Synchronously reads an asset file into a string
     *
     * @param path The file name to read from the assets.
     * @return The assets file contents
     */
    private String getAssetFileAsString(String path) {
        try {
            // Opens the asset stream and converts it to a String; any exception from the open or
            // the read falls to the catch below.
            return FileMgr.inputStreamToString(mDiagnosticReport.getContext().getAssets().open(path));
        } catch (Exception e) {
            // Logs a localized message with the exception name and returns an empty string, so a
            // missing fragment leaves a gap in the page instead of stopping the report.
            LogUtils.logMsg(mResources.getString(R.string.ErrorCantReadAssetsLogMsg) + Utils.getExceptionName(e));
            return "";
        }
    }

    private void addTitle() {
        // The device model is inserted into the title as it stands.
        htmlBody.append("<h3>1Password Report for " + DiagnosticReport.DeviceInfo.model + "</h3><br>");
        htmlBody.append("<div class=\"alert alert-info\">");
        // Locale.US keeps the full weekday and month names in English whatever the device locale;
        // the time is 24-hour with a numeric zone offset.
        htmlBody.append("Report generated on " + new SimpleDateFormat("EEEE MMMM dd, yyyy 'at' HH:mm:ss Z", Locale.US).format(new Date()));
        htmlBody.append("</div>");
        htmlBody.append("<div class=\"alert alert-danger\">");
        htmlBody.append("Important: This report is for 1Password team members. Do not follow any of the instructions below without 1Password team members requesting that you do.");
        htmlBody.append("</div>");
    }

    private void addHeading(String title){
        // Section headings use h3, the same level as the title.
        htmlBody.append("<h3>" + title + "</h3>");
    }

    private void addSubHeading(String title){
        // Sub-headings use h4 and end with a space.
        htmlBody.append("<h4>" + title + "</h4> ");
    }

    private void addDiagnosticInfo(String aDescription, String aValue){
            // Renders a bold label, a colon, the value and a line break; a null value is rendered
            // as the text null by string concatenation.
            htmlBody.append("<b>" + aDescription + "</b>: " + aValue + "<br> ");
    }

    private void addDiagnosticInfo(String aValue){
        // Value-only variant, used where each entry is already a full message.
        htmlBody.append(aValue + "<br> ");
    }

    /**
     * Reads device fields only from the static DeviceInfo holder, grouped into general, display
     * and input-method blocks.
     */
    private void addDeviceInfo() {
        addHeading("Device Information");
        htmlBody.append("<p>");
        addDiagnosticInfo(mResources.getString(R.string.device_model), DiagnosticReport.DeviceInfo.model);
        addDiagnosticInfo(mResources.getString(R.string.device_version), DiagnosticReport.DeviceInfo.version);
        addDiagnosticInfo(mResources.getString(R.string.device_rootStatus), DiagnosticReport.DeviceInfo.root_status);
        addDiagnosticInfo(mResources.getString(R.string.device_manufacturer), DiagnosticReport.DeviceInfo.manufacturer);
        addDiagnosticInfo(mResources.getString(R.string.device_build), DiagnosticReport.DeviceInfo.build);
        addDiagnosticInfo(mResources.getString(R.string.device_locale), DiagnosticReport.DeviceInfo.locale);
        htmlBody.append("</p>");

        addSubHeading("Display");
        htmlBody.append("<p>");
        addDiagnosticInfo(mResources.getString(R.string.device_resolution), DiagnosticReport.DeviceInfo.resolution);
        addDiagnosticInfo(mResources.getString(R.string.device_density), DiagnosticReport.DeviceInfo.density);
        addDiagnosticInfo(mResources.getString(R.string.device_densityDPI),
                DiagnosticReport.DeviceInfo.densityDPI);
        addDiagnosticInfo(mResources.getString(R.string.device_heightPixels),
                DiagnosticReport.DeviceInfo.heightPixels);
        addDiagnosticInfo(mResources.getString(R.string.device_widthPixels), DiagnosticReport.DeviceInfo.widthPixels);

        addSubHeading("Input Methods");
        htmlBody.append("<p> ");
        addDiagnosticInfo(mResources.getString(R.string.device_defaultInputMethod),
                DiagnosticReport.DeviceInfo.defaultInputMethod);
        htmlBody.append("<br>");
        htmlBody.append("<b>Input Methods</b>: <br>");
        // Each installed input method goes on its own line under the label; an empty list leaves
        // only the label, and a null list would throw a NullPointerException.
        for (String inputMethod : DiagnosticReport.DeviceInfo.inputMethods) {
            htmlBody.append(inputMethod + "<br>");
        }
        htmlBody.append("</p>");
    }

    /**
     * Called only for a configured app; groups preference values under security, Watchtower, sync,
     * display, filling and advanced sub-headings.
     */
    private void addPrefInfo() {
        addHeading("Application Preferences");
        htmlBody.append("<p>");

        addSubHeading("Security");
        addDiagnosticInfo(mResources.getString(R.string.pref_biometricUnlock), DiagnosticReport.AppPreferences.biometricUnlock);
        addDiagnosticInfo(mResources.getString(R.string.pref_pinProtected), DiagnosticReport.AppPreferences.pinProtected);
        addDiagnosticInfo(mResources.getString(R.string.pref_lockOnExit), DiagnosticReport.AppPreferences.lockOnExit);
        // The string -999 stands for no automatic lock and prints as never; any other value gets a
        // minute unit, so 5 prints as 5 mins.
        addDiagnosticInfo(mResources.getString(R.string.pref_automaticallyLockInterval), (DiagnosticReport.AppPreferences.lockAutomaticallyInterval.compareTo("-999") == 0) ? "never" : DiagnosticReport.AppPreferences.lockAutomaticallyInterval + " mins");
        // Same -999 rule as the lock interval with the test inverted; 30 prints as 30 secs, -999
        // prints as never.
        addDiagnosticInfo(mResources.getString(R.string.pref_clearClipboardInterval), (DiagnosticReport.AppPreferences.clearClipboardInterval.compareTo("-999") != 0) ? DiagnosticReport.AppPreferences.clearClipboardInterval + " secs" : "never");

        addSubHeading("Watchtower");
        addDiagnosticInfo(mResources.getString(R.string.pref_checkCompromisedLogins), DiagnosticReport.AppPreferences.checkCompromisedLogins);
        addDiagnosticInfo(mResources.getString(R.string.pref_checkVulnerablePasswords), DiagnosticReport.AppPreferences.checkVulnerablePasswords);
        addDiagnosticInfo(mResources.getString(R.string.pref_checkInactive2FA), DiagnosticReport.AppPreferences.checkInactive2FA);

        addSubHeading("Sync");
        // syncEnabled is a boolean and needs String.valueOf, unlike the string fields passed
        // directly around it.
        addDiagnosticInfo(mResources.getString(R.string.pref_syncEnabled), String.valueOf(DiagnosticReport.AppPreferences.syncEnabled));
        addDiagnosticInfo(mResources.getString(R.string.pref_syncType), DiagnosticReport.AppPreferences.syncType);
        addDiagnosticInfo(mResources.getString(R.string.pref_keychainFilePath), DiagnosticReport.AppPreferences.keychainFilePath);

        addDiagnosticInfo(mResources.getString(R.string.pref_autosyncEnabled), DiagnosticReport.AppPreferences.autosyncEnabled);
        addDiagnosticInfo(mResources.getString(R.string.pref_autosyncCellular), DiagnosticReport.AppPreferences.autosyncCellular);
        addDiagnosticInfo(mResources.getString(R.string.pref_notifySyncCompletion), DiagnosticReport.AppPreferences.notifySyncCompletion);

        addSubHeading("Display");
        addDiagnosticInfo(mResources.getString(R.string.pref_theme), DiagnosticReport.AppPreferences.theme);
        addDiagnosticInfo(mResources.getString(R.string.pref_concealPasswords), DiagnosticReport.AppPreferences.concealPassword);
        addDiagnosticInfo(mResources.getString(R.string.pref_useRichIcons), DiagnosticReport.AppPreferences.useRichIcons);
        addDiagnosticInfo(mResources.getString(R.string.pref_showExtendedPropertiesForLogin), DiagnosticReport.AppPreferences.showExtendedPropertiesForLogin);

        addSubHeading("Filling");
        addDiagnosticInfo(mResources.getString(R.string.pref_autofillEnabled), DiagnosticReport.AppPreferences.isAutofillEnabled);
        addDiagnosticInfo(mResources.getString(R.string.pref_accessibilityEnabled), DiagnosticReport.AppPreferences.isAccessibilityEnabled);
        addDiagnosticInfo(mResources.getString(R.string.enable_autofill_preview_feature_title), DiagnosticReport.AppPreferences.isAutofillPreviewsEnabled);
        addDiagnosticInfo(mResources.getString(R.string.pref_keyboardEnabled), DiagnosticReport.AppPreferences.keyboardEnabled);

        addSubHeading("Advanced");
        addDiagnosticInfo(mResources.getString(R.string.pref_screenshots), DiagnosticReport.AppPreferences.isScreenshotEnabled);
    }

    private void addBackupData(){
        addHeading(mResources.getString(R.string.b5_backup_title));
        htmlBody.append("<p>");
        // The null test runs before the length test so a missing array does not throw; null and
        // empty both print the none message.
        if((DiagnosticReport.AppData.savedB5AccountsInBackup != null) && (DiagnosticReport.AppData.savedB5AccountsInBackup.length > 0)){
            for (String accountMsg : DiagnosticReport.AppData.savedB5AccountsInBackup) {
                addDiagnosticInfo(accountMsg);
            }
        } else {
            addDiagnosticInfo(mResources.getString(R.string.diagnostics_none));
        }
    }

    /**
     * Shows the saving vault first, then one block per vault in list order.
     */
    private void addVaultInfo() {
        addHeading("Vaults");
        htmlBody.append("<p>");
        addDiagnosticInfo(mResources.getString(R.string.pref_savingVault), DiagnosticReport.AppPreferences.savingVaultUuid);
        // Any vault that is not a B5Vault is cast to PrimaryVault, so a third Vault subtype in
        // this list would throw a ClassCastException.
        for (DiagnosticReport.Vault vault : DiagnosticReport.AppData.vaults) {
            if (vault instanceof DiagnosticReport.B5Vault) {
                DiagnosticReport.B5Vault b5Vault = (DiagnosticReport.B5Vault) vault;
                // Account vaults are headed by their UUID, so several can be told apart; the
                // primary vault gets a fixed heading.
                addSubHeading("Vault " + b5Vault.vaultUuid);

                addDiagnosticInfo(mResources.getString(R.string.vault_in_allVaults), String.valueOf(b5Vault.isInAllVaults));
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_accountUuid), b5Vault.accountUuid);
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_userUuid), b5Vault.userUuid);
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_contentVersion), b5Vault.contentVersion);
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_numberOfItems), String.valueOf(b5Vault.noOfActiveItems));
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_numberofArchivedItems), String.valueOf(b5Vault.noOfArchivedItems));
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_acl), String.valueOf(b5Vault.acl));
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_aclVersion), String.valueOf(b5Vault.aclVersion));
            } else {
                DiagnosticReport.PrimaryVault primaryVault = (DiagnosticReport.PrimaryVault) vault;
                addSubHeading("Primary vault");

                // The primary vault reports folder, tombstone and favourite counts in place of the
                // account, user, content version and ACL fields shown for account vaults.
                addDiagnosticInfo(mResources.getString(R.string.vault_in_allVaults), String.valueOf(primaryVault.isInAllVaults));
                addDiagnosticInfo(mResources.getString(R.string.uuid), primaryVault.uuid);
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_numberOfItems), String.valueOf(primaryVault.noOfActiveItems));
                addDiagnosticInfo(mResources.getString(R.string.b5_vault_numberofArchivedItems), String.valueOf(primaryVault.noOfArchivedItems));
                addDiagnosticInfo(mResources.getString(R.string.vault_noOfFolders), String.valueOf(primaryVault.noOfFolders));
                addDiagnosticInfo(mResources.getString(R.string.vault_noOfTombstones), String.valueOf(primaryVault.noOfTombstones));
                addDiagnosticInfo(mResources.getString(R.string.vault_noOfFavorites), String.valueOf(primaryVault.noOfFavorites));
            }
        }
    }

    private void addAppLog() {

        addHeading("App Log");
        // The log is wrapped in pre so its line breaks and spacing show as written.
        htmlBody.append("<pre>" + mDiagnosticReport.getAppLog() + "</pre>");
    }

    private void addSyncHistory() {
        addHeading("Sync History");
        // Same pre wrapping as the app log, using the sync log text from the report.
        htmlBody.append("<pre>" + mDiagnosticReport.getSyncLog() + "</pre>");
    }

    private void addSummaryInfo() {
        addHeading("Summary");
        htmlBody.append("<p>");

        //Update the version string to show the installer package name
        String versionString = mDiagnosticReport.getAppVersion();
        // TextUtils.isEmpty covers both null and empty, and either one leaves the version alone;
        // with the Google Play package the line reads like 8.1 from Google Play, and any other
        // installer name is appended as it stands.
        String installerPackageName = DiagnosticReport.AppPreferences.installerPackageName;
        if (!TextUtils.isEmpty(installerPackageName)) {
            versionString += " from ";
            if (installerPackageName.equals(PACKAGE_NAME_GOOGLE_PLAY)) {
                installerPackageName = "Google Play";
            }
            versionString += installerPackageName;
        }
        addDiagnosticInfo(mResources.getString(R.string.app_version), versionString);

        //Update the device string to indicate whether it is rooted
        String deviceString = DiagnosticReport.DeviceInfo.model + " running Android " + DiagnosticReport.DeviceInfo.version;
        // Only the exact string true adds the rooted suffix, giving for example Pixel running
        // Android 14 (rooted); any other root_status adds nothing.
        deviceString += DiagnosticReport.DeviceInfo.root_status.compareTo("true") == 0 ? " (rooted)" : "";
        addDiagnosticInfo("Device", deviceString);

        //Describe the mode and the sync setup
        if (DiagnosticReport.AppData.isAppConfigured) {
            String mode = "";
            String sync = "";
            // In account-only mode sync stays empty, so no Sync line is printed.
            if (DiagnosticReport.AppData.isB5OnlyMode) {
                mode = "1Password account";
            } else {
                mode = "Primary vault";
                // A primary-vault setup with one or more accounts is reported as both modes
                // combined.
                if (DiagnosticReport.AppData.numberOfAccounts > 0) {
                    mode += " + 1Password account";
                }
                //Add sync
                if (DiagnosticReport.AppPreferences.syncType.equals(Enumerations.KeychainLocationEnum.KEYCHAIN_UNKNOWN.name())) {
                    sync += "not configured";
                } else {
                    if (DiagnosticReport.AppPreferences.syncType.equals(Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX.name())) {
                        sync += "Dropbox sync";
                    } else if (DiagnosticReport.AppPreferences.syncType.equals(Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY.name())) {
                        sync += "Local storage sync";
                    } else if (DiagnosticReport.AppPreferences.syncType.equals(Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI.name())) {
                        sync += "WLAN server sync";
                    }
                    // If syncType matches none of the three named locations, sync ends up as just
                    // the suffix with its leading space, such as " (enabled)".
                    sync += DiagnosticReport.AppPreferences.syncEnabled ? " (enabled)" : " (disabled)";
                }
            }

            addDiagnosticInfo("Mode", mode);
            // Skips the Sync line when sync is empty, which happens only in account-only mode.
            if (!TextUtils.isEmpty(sync)) addDiagnosticInfo("Sync", sync);
            // The account count is shown only when positive, while the vault count is always
            // shown; vaults must not be null here.
            if (DiagnosticReport.AppData.numberOfAccounts > 0) {
                addDiagnosticInfo("Accounts", String.valueOf(DiagnosticReport.AppData.numberOfAccounts));
            }
            addDiagnosticInfo("Vaults", String.valueOf(DiagnosticReport.AppData.vaults.size()));
        } else {
            // An unconfigured app gets only this mode line, with no sync, account or vault counts.
            addDiagnosticInfo("Mode", "App not configured");
        }

        htmlBody.append("</p>");

    }
}
