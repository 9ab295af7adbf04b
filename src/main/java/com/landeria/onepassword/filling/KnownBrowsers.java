/*
 * Keeps a fixed table of known browser apps and answers capability questions about whichever
 * package is in the foreground. Each query resolves the package to an OpenYOLO authentication
 * domain, looks it up in KNOWN_SUPPORTED_BROWSERS, and reads flags from the matched KnownBrowser.
 * Autofill compatibility also compares the installed version code against a per-browser maximum
 * held in an integer resource. The reliability check goes further and parses the major version
 * from the version name for the four CHROME* entries. All state is static and built during class
 * initialisation, so the public methods only read it.
 */
package com.landeria.onepassword.filling;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * Static-only holder; every public method takes a Context and a possibly null package id, and
 * yields null or false when the package is not in the table.
 */
public class KnownBrowsers {

    /**
     * Bare view id names, without package prefix, stored per entry and handed out through
     * getUrlFieldIdString; several browsers share the same name.
     */
    private static final String URL_BAR = "url_bar";
    private static final String URL_FIELD = "url_field";
    private static final String ADDRESS_BAR_EDIT = "addressbarEdit";
    private static final String OMNIBAR_TEXT_INPUT = "omnibarTextInput";
    private static final String LOCATION_BAR_EDIT_TEXT = "location_bar_edit_text";
    private static final String MOZAC_BROWSER_TOOLBAR_URL_VIEW = "mozac_browser_toolbar_url_view";
    private static final String DISPLAY_URL = "display_url";
    /**
     * Minimum major version, parsed from versionName, that isReliableAutofillCompatibilityBrowser
     * requires from any CHROME* entry; for example "90.1.2" gives 90 and passes, while "88.0"
     * gives 88 and fails.
     */
    private static final int CHROME_RELIABLE_AUTOFILL_COMPAT_VERSION = 89;

    /**
     * Entries with a compatibility resource id but no setSupportsAutofill call rely on
     * isAutofillCompatibilityBrowser for autofill, so their autofill answer depends on the
     * installed version code.
     */
    private static final KnownBrowser CHROME = new KnownBrowser()
            .setAuthDomainString("android://7fmduHKTdHHrlMvldlEqAIlSfii1tl35bxj1OXN5Ve8c4lU6URVu4xtSHc3BVZxS6WWJnxMDhIfQN0N0K2NDJg==@com.android.chrome")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.chrome_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser CHROME_BETA = new KnownBrowser()
            .setAuthDomainString("android://ZZTQrvpldI8bmSdc8TKK3KISErF8zy-nMp269KAuPxyvVz7BqgczKtS90pKGEPV8eVOIRqFDaRe4aDie4lCTpw==@com.chrome.beta")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.chrome_beta_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser CHROME_DEV = new KnownBrowser()
            .setAuthDomainString("android://JlOLOTFn6OFBFWuWQJYJ8h_aozEN7_zLFTfioXiXTrU6Yaft4cdEbdpkoJIvmB7Gv2HpHu6QOz-XIaXybtzL7A==@com.chrome.dev")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.chrome_dev_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser CHROME_CANARY = new KnownBrowser()
            .setAuthDomainString("android://QfTWFoLyXuOCZ7bMYlMN-la3J3rau5x8p-w2v7vf1gOPiTyIMgdbNDzLaLWhgiC2ioj_hFqk8oZyqdJbFG6G4g==@com.chrome.canary")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.chrome_canary_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    /**
     * Shares the part before '@' with CHROME; only the package part after '@' tells the two apart
     * during lookup.
     */
    private static final KnownBrowser GOOGLE = new KnownBrowser()
            .setAuthDomainString("android://7fmduHKTdHHrlMvldlEqAIlSfii1tl35bxj1OXN5Ve8c4lU6URVu4xtSHc3BVZxS6WWJnxMDhIfQN0N0K2NDJg==@com.google.android.googlequicksearchbox")
            .setUrlFieldIdString("url_text")
            .setSupportsAutofill(true)
            .setSupportsAccessibility(true);

    /**
     * Autofill is enabled on every SDK level except 26, and the flag is fixed once, when the class
     * initialises.
     */
    private static final KnownBrowser FIREFOX = new KnownBrowser()
            .setAuthDomainString("android://2gCe6pR_AO_Q2Vu8Iep-4AsiKNnUHQxu0FaDHO_qa178GByKybdT_BuE8_dYk99G5Uvx_gdONXAOO2EaXidpVQ==@org.mozilla.firefox")
            .setUrlFieldIdString(MOZAC_BROWSER_TOOLBAR_URL_VIEW)
            .setSupportsAutofill(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) // android oreo api 26
            .setSupportsAccessibility(true);

    private static final KnownBrowser FIREFOX_BETA = new KnownBrowser()
            .setAuthDomainString("android://2gCe6pR_AO_Q2Vu8Iep-4AsiKNnUHQxu0FaDHO_qa178GByKybdT_BuE8_dYk99G5Uvx_gdONXAOO2EaXidpVQ==@org.mozilla.firefox_beta")
            .setUrlFieldIdString(MOZAC_BROWSER_TOOLBAR_URL_VIEW)
            .setSupportsAutofill(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) // android oreo api 26
            .setSupportsAccessibility(true);

    private static final KnownBrowser FIREFOX_NIGHTLY = new KnownBrowser()
            .setAuthDomainString("android://2F7TxQe4dMCqoVllmuRbllnZOQrtiW13RBa1BhN7SSaw2es7ZgzJjW8JHDz2uL_wKRdRNNlFeBtlP2E415OC0Q==@org.mozilla.fenix")
            .setUrlFieldIdString(MOZAC_BROWSER_TOOLBAR_URL_VIEW)
            .setSupportsAutofill(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) // android oreo api 26
            .setSupportsAccessibility(true);

    private static final KnownBrowser FIREFOX_FOCUS = new KnownBrowser()
            .setAuthDomainString("android://L72dT-stFqomSY7sYySrgBJ3VYKbipMZapmUXfTZNqOzN_dekT5wdBACJkpz0C6P0yx5EmZ5IciI93Q0hq0oYA==@org.mozilla.focus")
            .setUrlFieldIdString(DISPLAY_URL)
            .setSupportsAutofill(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) // android oreo api 26
            .setSupportsAccessibility(true);

    private static final KnownBrowser OPERA = new KnownBrowser()
            .setAuthDomainString("android://FIJ3IIeqB7V0qHpRNEpYNkhEGA_eJaf7ntca-Oa_6Feev3UkgnpguTNV31JdAmpEFPGNPo0RHqdlU0k-3jWJWw==@com.opera.browser")
            .setUrlFieldIdString(URL_FIELD)
            .setSupportsAccessibility(true);

    private static final KnownBrowser OPERA_BETA = new KnownBrowser()
            .setAuthDomainString("android://FIJ3IIeqB7V0qHpRNEpYNkhEGA_eJaf7ntca-Oa_6Feev3UkgnpguTNV31JdAmpEFPGNPo0RHqdlU0k-3jWJWw==@com.opera.browser.beta")
            .setUrlFieldIdString(URL_FIELD)
            .setSupportsAccessibility(true);

    /**
     * With neither flag set, this entry and OPERA_MINI_BETA count as known browsers, yet
     * isAccessibilityBrowser and isAutofillBrowser both return false for them.
     */
    private static final KnownBrowser OPERA_MINI = new KnownBrowser()
            .setAuthDomainString("android://TOTyHs086iGIEdxrX_24aAewTZxV7Wbi6niS2ZrpPhLkjuZPAh1c3NQ_U4Lx1KdgyhQE4BiS36MIfP6LbmmUYQ==@com.opera.mini.native")
            .setUrlFieldIdString(URL_FIELD);

    private static final KnownBrowser OPERA_MINI_BETA = new KnownBrowser()
            .setAuthDomainString("android://TOTyHs086iGIEdxrX_24aAewTZxV7Wbi6niS2ZrpPhLkjuZPAh1c3NQ_U4Lx1KdgyhQE4BiS36MIfP6LbmmUYQ==@com.opera.mini.native.beta")
            .setUrlFieldIdString(URL_FIELD);

    private static final KnownBrowser OPERA_TOUCH = new KnownBrowser()
            .setAuthDomainString("android://_Vl1O-qgaNLRxuV7R2S7VgUkSmyy1inIAdHIP5JVLd03bhhfUr5FOZxzNnoEIPsN3mp0oHJvWUF9XJT3QPQhvQ==@com.opera.touch")
            .setUrlFieldIdString(ADDRESS_BAR_EDIT)
            .setSupportsAutofill(true)
            .setSupportsAccessibility(true);

    private static final KnownBrowser MICROSOFT_EDGE = new KnownBrowser()
            .setAuthDomainString("android://Ivy-Rk6ztai_IudfbyUrSHugzRqAtHWslFvHT0PTvLMsEKLUIgv7ZZbVxygWy_M5mOPpfjZrd3vOx3t-cA6fVQ==@com.microsoft.emmx")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.edge_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser MICROSOFT_EDGE_BETA = new KnownBrowser()
            .setAuthDomainString("android://Ivy-Rk6ztai_IudfbyUrSHugzRqAtHWslFvHT0PTvLMsEKLUIgv7ZZbVxygWy_M5mOPpfjZrd3vOx3t-cA6fVQ==@com.microsoft.emmx.beta")
            .setUrlFieldIdString(URL_BAR)
            .setSupportsAccessibility(true);

    private static final KnownBrowser MICROSOFT_EDGE_CANARY = new KnownBrowser()
            .setAuthDomainString("android://Ivy-Rk6ztai_IudfbyUrSHugzRqAtHWslFvHT0PTvLMsEKLUIgv7ZZbVxygWy_M5mOPpfjZrd3vOx3t-cA6fVQ==@com.microsoft.emmx.canary")
            .setUrlFieldIdString(URL_BAR)
            .setSupportsAccessibility(true);

    private static final KnownBrowser MICROSOFT_EDGE_DEV = new KnownBrowser()
            .setAuthDomainString("android://Ivy-Rk6ztai_IudfbyUrSHugzRqAtHWslFvHT0PTvLMsEKLUIgv7ZZbVxygWy_M5mOPpfjZrd3vOx3t-cA6fVQ==@com.microsoft.emmx.dev")
            .setUrlFieldIdString(URL_BAR)
            .setSupportsAccessibility(true);

    private static final KnownBrowser SAMSUNG = new KnownBrowser()
            .setAuthDomainString("android://ABi2fbt8vkzj7SJ8aD5jc4xJFTDFntdkMrYXL3itsvqY1QIw-dZozdop5rgKNxjbrQAd5nntAGpgh9w84O1Xgg==@com.sec.android.app.sbrowser")
            .setUrlFieldIdString(LOCATION_BAR_EDIT_TEXT)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.samsung_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser SAMSUNG_BETA = new KnownBrowser()
            .setAuthDomainString("android://ABi2fbt8vkzj7SJ8aD5jc4xJFTDFntdkMrYXL3itsvqY1QIw-dZozdop5rgKNxjbrQAd5nntAGpgh9w84O1Xgg==@com.sec.android.app.sbrowser.beta")
            .setUrlFieldIdString(LOCATION_BAR_EDIT_TEXT)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.samsung_beta_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser BRAVE = new KnownBrowser()
            .setAuthDomainString("android://wIwX1v_1TfPxHm5qn-_jdGoH3Pa9VVMR5dtVz0Y0xqPkyM_KlavjWPSgOolrVH05AVO1cHWoLPqMzCH04Pw8LQ==@com.brave.browser")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.brave_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser BRAVE_BETA = new KnownBrowser()
            .setAuthDomainString("android://wIwX1v_1TfPxHm5qn-_jdGoH3Pa9VVMR5dtVz0Y0xqPkyM_KlavjWPSgOolrVH05AVO1cHWoLPqMzCH04Pw8LQ==@com.brave.browser_beta")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.brave_beta_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser BRAVE_NIGHTLY = new KnownBrowser()
            .setAuthDomainString("android://wIwX1v_1TfPxHm5qn-_jdGoH3Pa9VVMR5dtVz0Y0xqPkyM_KlavjWPSgOolrVH05AVO1cHWoLPqMzCH04Pw8LQ==@com.brave.browser_nightly")
            .setUrlFieldIdString(URL_BAR)
            .setAutofillCompatibilityMaxVersionCodeResId(R.integer.brave_nightly_compatibility_max_version_code)
            .setSupportsAccessibility(true);

    private static final KnownBrowser DUCK_DUCK_GO = new KnownBrowser()
            .setAuthDomainString("android://S5Av4cfEycCvIvKPpKGjyCuAE5gZ8y60-knFfGkAEIZWPr9lU5kA7iOAlSZxaJei08s0ruDvuEzFYlmH-jAi4Q==@com.duckduckgo.mobile.android")
            .setUrlFieldIdString(OMNIBAR_TEXT_INPUT)
            .setSupportsAutofill(true)
            .setSupportsAccessibility(true);

    private static final KnownBrowser VIVALDI = new KnownBrowser()
            .setAuthDomainString("android://9JEzurzoKpWkRQ0cixXuXA29UuigrH-1poraFjXPPs8MCope-7WMsk3w2ywXjDQCgd-o7VphIITmqRmadLcTzg==@com.vivaldi.browser")
            .setUrlFieldIdString(URL_BAR)
            .setSupportsAutofill(true)
            .setSupportsAccessibility(true);

    private static final KnownBrowser VIVALDI_SNAPSHOT = new KnownBrowser()
            .setAuthDomainString("android://9JEzurzoKpWkRQ0cixXuXA29UuigrH-1poraFjXPPs8MCope-7WMsk3w2ywXjDQCgd-o7VphIITmqRmadLcTzg==@com.vivaldi.browser.snapshot")
            .setUrlFieldIdString(URL_BAR)
            .setSupportsAutofill(true)
            .setSupportsAccessibility(true);

    /**
     * Lookup order for getKnownBrowser; the first entry whose domain string equals the resolved
     * one wins. All 26 constants defined above appear here, and a new entry is never found unless
     * it is added to this array.
     */
    private static final KnownBrowser[] KNOWN_SUPPORTED_BROWSERS = new KnownBrowser[]{
            CHROME,
            CHROME_BETA,
            CHROME_CANARY,
            CHROME_DEV,
            GOOGLE,
            FIREFOX,
            FIREFOX_BETA,
            FIREFOX_NIGHTLY,
            FIREFOX_FOCUS,
            OPERA,
            OPERA_BETA,
            OPERA_MINI,
            OPERA_MINI_BETA,
            OPERA_TOUCH,
            MICROSOFT_EDGE,
            MICROSOFT_EDGE_BETA,
            MICROSOFT_EDGE_CANARY,
            MICROSOFT_EDGE_DEV,
            SAMSUNG,
            SAMSUNG_BETA,
            BRAVE,
            BRAVE_BETA,
            BRAVE_NIGHTLY,
            DUCK_DUCK_GO,
            VIVALDI,
            VIVALDI_SNAPSHOT
    };

    /**
     * Resolves the package to its authentication domain and compares its string form exactly with
     * each entry. Both the part before '@' and the package name must match, so a package with a
     * listed name but a different domain string gives null. A null domain also gives null.
     */
    @Nullable
    public static KnownBrowser getKnownBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        AuthenticationDomain ad = AuthenticationDomain.fromPackageName(context, foregroundPackageId);
        if (ad != null)
            for (KnownBrowser knownBrowser : KNOWN_SUPPORTED_BROWSERS)
                if (ad.toString().equals(knownBrowser.getAuthDomainString()))
                    return knownBrowser;
        return null;
    }

    /**
     * True for any table entry, including ones with neither capability flag set.
     */
    public static boolean isKnownBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        return getKnownBrowser(context, foregroundPackageId) != null;
    }

    /**
     * Reads only the accessibility flag; it does not look at version codes.
     */
    public static boolean isAccessibilityBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        KnownBrowser knownBrowser = getKnownBrowser(context, foregroundPackageId);
        return knownBrowser != null && knownBrowser.supportsAccessibility();
    }

    /**
     * True when the entry's own autofill flag is set. Otherwise the version-based compatibility
     * check decides, and that check also needs the accessibility flag and API 28.
     */
    public static boolean isAutofillBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        KnownBrowser knownBrowser = getKnownBrowser(context, foregroundPackageId);
        return knownBrowser != null && (knownBrowser.supportsAutofill() || isAutofillCompatibilityBrowser(context, foregroundPackageId));
    }

    /**
     * True only on API 28 or later, for a known browser with the accessibility flag, whose
     * installed long version code is strictly below its configured maximum.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isAutofillCompatibilityBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        // getLongVersionCode exists only from API 28, so on older releases this method returns
        // false without any lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            KnownBrowser knownBrowser = getKnownBrowser(context, foregroundPackageId);
            if (knownBrowser != null && knownBrowser.supportsAccessibility()) {
                // Returns 0 for entries with no resource id. Since 0 is not greater than any
                // non-negative version code, those entries fail the check below.
                long maxAutofillCompatibilityVersionCode = knownBrowser.getAutofillCompatibilityMaxVersionCode(context);
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    // A package that is not installed is logged, packageInfo stays null, and the
                    // result is false.
                    packageInfo = pm.getPackageInfo(foregroundPackageId, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    LogUtils.logMsg(Utils.getExceptionName(e));
                }
                // Strict comparison: with a maximum of 500, installed code 499 passes and 500
                // fails.
                return packageInfo != null && maxAutofillCompatibilityVersionCode > packageInfo.getLongVersionCode();
            }
        }
        return false;
    }

    /**
     * Identity comparison works because getKnownBrowser returns the shared static instances, not
     * copies.
     */
    public static boolean isChromeBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        KnownBrowser knownBrowser = KnownBrowsers.getKnownBrowser(context, foregroundPackageId);
        return knownBrowser == CHROME || knownBrowser == CHROME_BETA || knownBrowser == CHROME_CANARY || knownBrowser == CHROME_DEV;
    }

    /**
     * Inline presentation is allowed exactly when the browser passes the reliability check below.
     */
    public static boolean supportsAutofillInlinePresentation(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        return isReliableAutofillCompatibilityBrowser(context, foregroundPackageId);
    }

    /**
     * Starts from the compatibility check. Non-CHROME* browsers that pass it are reliable right
     * away, while CHROME* browsers must also meet the major-version threshold.
     */
    public static boolean isReliableAutofillCompatibilityBrowser(@NonNull final Context context, @Nullable final String foregroundPackageId) {
        boolean reliableAutofillCompatibility = false;
        // When this is false the result stays false, whatever the version name says.
        if (isAutofillCompatibilityBrowser(context, foregroundPackageId)) {
            reliableAutofillCompatibility = true;
            // in case the browser is Chrome we have to check the major version,
            // which has to be at least CHROME_RELIABLE_AUTOFILL_COMPAT_VERSION
            if (KnownBrowsers.isChromeBrowser(context, foregroundPackageId)) {
                reliableAutofillCompatibility = false;
                int chromeMajorVersion = 0;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(foregroundPackageId, 0);
                    String versionName = packageInfo.versionName;
                    // The major version is the text before the first dot. A version name with no
                    // dot makes indexOf return -1, so substring throws. That throw, a null
                    // versionName or a non-numeric prefix are all caught below and leave the
                    // version at 0, so the browser is not reliable.
                    int i = versionName.indexOf(".");
                    chromeMajorVersion = Integer.parseInt(packageInfo.versionName.substring(0, i));
                } catch (Exception e) {
                    LogUtils.logMsg(Utils.getExceptionName(e));
                }
                // The default of 0 can never reach the threshold, so any failure to read the
                // version makes the result false.
                if (chromeMajorVersion >= CHROME_RELIABLE_AUTOFILL_COMPAT_VERSION) {
                    reliableAutofillCompatibility = true;
                }
            }
        }
        return reliableAutofillCompatibility;
    }

    /**
     * Private constructor; the class is used only through its static members.
     */
    private KnownBrowsers() {
    }

    /**
     * One browser's settings, built by chaining setters that return this. The setters are
     * package-private, so code outside this package can only read an entry.
     */
    @SuppressWarnings("WeakerAccess")
    public static class KnownBrowser {
        private String mAuthDomainString;
        private String mUrlFieldIdString;
        private boolean mSupportsAutofill;
        private boolean mSupportsAccessibility;
        /**
         * 0 means no resource is set, which getAutofillCompatibilityMaxVersionCode checks by
         * testing for a positive id.
         */
        @IntegerRes
        private int mAutofillCompatibilityMaxVersionCodeResId;

        public String getAuthDomainString() {
            return mAuthDomainString;
        }

        KnownBrowser setAuthDomainString(String authDomainString) {
            mAuthDomainString = authDomainString;
            return this;
        }

        public String getUrlFieldIdString() {
            return mUrlFieldIdString;
        }

        KnownBrowser setUrlFieldIdString(String urlFieldIdString) {
            mUrlFieldIdString = urlFieldIdString;
            return this;
        }

        public boolean supportsAutofill() {
            return mSupportsAutofill;
        }

        KnownBrowser setSupportsAutofill(boolean supportsAutofill) {
            mSupportsAutofill = supportsAutofill;
            return this;
        }

        public boolean supportsAccessibility() {
            return mSupportsAccessibility;
        }

        KnownBrowser setSupportsAccessibility(boolean supportsAccessibility) {
            mSupportsAccessibility = supportsAccessibility;
            return this;
        }

        /**
         * Reads the limit from integer resources at each call, so it can change with the app's
         * resources without touching the table. It returns 0 when no resource id was set.
         */
        public long getAutofillCompatibilityMaxVersionCode(@NonNull final Context context) {
            long maxAutoFillCompatibilityVersion = 0;
            // Resource ids are positive, so this separates a configured id from the field's
            // default of 0.
            if (mAutofillCompatibilityMaxVersionCodeResId > 0) {
                maxAutoFillCompatibilityVersion = context.getResources().getInteger(mAutofillCompatibilityMaxVersionCodeResId);
            }
            return maxAutoFillCompatibilityVersion;
        }

        KnownBrowser setAutofillCompatibilityMaxVersionCodeResId(@IntegerRes int autofillCompatibilityMaxVersionCodeResId) {
            mAutofillCompatibilityMaxVersionCodeResId = autofillCompatibilityMaxVersionCodeResId;
            return this;
        }

        /**
         * Checks only the package suffix after '@', not the part before it, so it is looser than
         * the exact comparison in getKnownBrowser. A null name gives false.
         */
        public boolean matches(@Nullable final String packageName) {
            return packageName != null && mAuthDomainString.endsWith("@" + packageName);
        }
    }
}
