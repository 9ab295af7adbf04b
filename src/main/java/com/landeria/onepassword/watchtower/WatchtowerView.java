/*
 * Shows one Watchtower security card for an item being viewed, choosing the most urgent result of
 * several checks. check() runs the local tests (compromised site, weak password, expiry,
 * plain-http URL) at once and starts network lookups for leaked passwords and missing two-factor
 * support, which report back later through displayAlert. displayAlert keeps the alert on screen
 * unless a new one ranks higher, so late network answers can raise the card but not lower it.
 * Tapping the link in some alerts opens a help page or, for plain-http sites, probes the https
 * form and rewrites and saves the item's URL. A static JSON map of two-factor sites is shared by
 * every instance and refreshed hourly.
 */
package com.landeria.onepassword.watchtower;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.AutologinActivity;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.ItemTaskCallback;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.ItemActionHandler;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.item.task.SaveItemTask;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.model.WatchtowerAlert;
import com.landeria.onepassword.watchtower.worker.VolleyHelper;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Inflates its own card layout and keeps the item from the last check() and the alert on screen;
 * the click handlers read these fields when tapped, so they act on whatever check() last set.
 */
public class WatchtowerView extends FrameLayout {
    private static final String PWD_FIELD = "password";
    /**
     * Strength scores above zero and up to this value count as weak; a score of zero is not
     * flagged.
     */
    public static final int PWD_MIN_STRENGTH = 44;
    /**
     * Removed from hosts before the two-factor map lookup; replace() strips every occurrence, not
     * only a leading one.
     */
    public static final String HOST_EXCLUDE = "www.";
    public static final String UNSECURED_WEBSITE_PREFIX = "http://";
    public static final String SECURED_WEBSITE_PREFIX = "https://";
    /**
     * Passwords made only of digits and no longer than this are treated as PINs and skipped by
     * several checks.
     */
    public static final int PIN_MAX_LENGTH = 6;
    /**
     * Set on every Volley request this view queues, so they all share one tag in the request
     * queue.
     */
    public static final String WT_REQUEST_TAG = "WtRequestTag";

    private static final String PASSPORT_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DEFAULT_DATE_FORMAT = "yyyyMM";
    private static final String OPV_DEFAULT_DATE_FORMAT = "yyyy-MM";
    /**
     * Months added to the expiry date for the expiring-soon test; negative, so the warning starts
     * two months early.
     */
    private static final int DEFAULT_EXPIRING_MONTHS = -2;
    /**
     * Passports are warned about nine months before expiry instead of two.
     */
    private static final int PASSPORT_EXPIRING_MONTHS = -9;
    /**
     * Lifetime of the cached two-factor JSON: 60 minutes, i.e. 3,600,000 ms.
     */
    private static final long REFRESH_TIME_FOR_JSON = TimeUnit.MINUTES.toMillis(60);

    public static final String TAG_2FA = "2fa";
    public static final String TAG_HTTP = "http";

    /**
     * Shared by all instances; null until the first successful fetch or after clear2FAJson().
     */
    private static JSONObject m2FAJson;
    /**
     * Time in ms of the last fetch; zero together with a null map forces a refetch.
     */
    private static long m2FAJsonUpdatedAt;

    /**
     * Makes the next inactive two-factor check download the map again.
     */
    public static void clear2FAJson() {
        m2FAJson = null;
        m2FAJsonUpdatedAt = 0;
    }

    private TextView mTitle;
    private TextView mDescription;
    private ImageView mIcon;
    private CardView mCardView;
    private WatchtowerAlert mAlert;
    private GenericItem mItem;
    /**
     * Help URL found in the two-factor map; read when the INACTIVE_2FA link is tapped.
     */
    private String mInactive2FAUrl;
    /**
     * Host of the first compromised URL found; reset to empty on each isCompromised() call and
     * appended to the learn-more link.
     */
    private String mCompromisedUrlHost;

    public WatchtowerView(Context context) {
        super(context);
        init(context);
    }

    public WatchtowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WatchtowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor; the child views must exist before check() or displayAlert()
     * runs.
     */
    private void init(Context ctx) {
        inflate(ctx, R.layout.watchtower_view, this);
        mCardView = findViewById(R.id.card_view);
        mTitle = findViewById(R.id.text_title);
        mDescription = findViewById(R.id.text_description);
        mIcon = findViewById(R.id.image_icon);
    }

    /**
     * Only VIEW launches are checked; for any other launch type the card is just hidden by the
     * reset below. The local checks form an if-else chain, so at most one of weak, expired,
     * expiring soon or unsecured is chosen, in that order, and only when the site is not
     * compromised.
     */
    public void check(Enumerations.LaunchTypeEnum launchType, GenericItem item) {
        WatchtowerAlert alert = null;

        // Clears mAlert as well, so the first alert of this run is shown whatever its priority.
        displayAlert(null); // hide previous warning, if any
        mItem = item;
        if (launchType == Enumerations.LaunchTypeEnum.VIEW) {
            if (item.isWebForm() || (item.isPassword())) {
                // A compromised site skips the leak and two-factor lookups; otherwise both lookups
                // start now and may show an alert later.
                if(isCompromised(item)) {
                    alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.COMPROMISED_LOGIN, null);
                } else {
                    checkMainPassword(item);
                    checkInactive2FA(item);
                }

            } else if (item.isPassword()) {
                checkMainPassword(item);
            } else if (item.hasPasswordField()) {
                // Other items with a password field only get the leak lookup, once per
                // password-like field.
                checkPasswordList(item);
            }

            if (alert == null) {
                // A weak password outranks expiry, so an expiring item with a weak password shows
                // only WEAK_PASSWORD here.
                if (isWeakPassword(item)) {
                    alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.WEAK_PASSWORD, item);
                } else if (item.isExpiringType()) {
                    // Expired is tested first because an expired item also passes the
                    // expiring-soon test.
                    if (hasExpired(item)) {
                        alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.EXPIRED, item);
                    } else if (isExpiringSoon(item, false)) {
                        alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.EXPIRING_SOON, item);
                    }
                } else if (isUnsecuredWebSite(item)) {
                    alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.UNSECURED_WEBSITE, item);
                }
            }

            // The inactive 2fa is handled asynchronously in checkInactive2FA

            if (alert != null) {
                displayAlert(alert);
            }
        }
    }

    /**
     * Null hides the card and forgets the current alert. A non-null alert replaces the shown one
     * only if none is shown or it ranks higher, so a late network result such as
     * VULNERABLE_PASSWORD cannot displace a higher-ranked alert already on screen. The Volley
     * listeners that call this run on the main thread, which is Volley's default delivery.
     */
    private void displayAlert(final WatchtowerAlert alert) {
        if (alert == null) {
            mAlert = null;
            setVisibility(View.GONE);
        }
        else if ((mAlert == null) || (alert.isHigherPriorityThan(mAlert))) {
            mAlert = alert;

            mCardView.setCardBackgroundColor(alert.getColor());
            mTitle.setText(alert.getTitle());
            final Enumerations.WatchtowerAlertEnum alertType = alert.getAlertType();

            switch (alertType) {
                case INACTIVE_2FA:
                case COMPROMISED_LOGIN:
                case VULNERABLE_PASSWORD:
                    // These alert types get a clickable link after the description that opens a
                    // help page inside AutologinActivity.
                    SpannableString spannableString = makeSpannableString(alert.getDescription(), alert.getSpan(),
                            new AlertSpan() {
                                @Override
                                public void onClick(View widget) {
                                    String url = "";
                                    // The URL is chosen at tap time from the fields, so it uses
                                    // the host or two-factor URL stored by the most recent check.
                                    if ((alertType == Enumerations.WatchtowerAlertEnum.INACTIVE_2FA) && (mItem != null)) {
                                        url = mInactive2FAUrl;
                                    } else if (alertType == Enumerations.WatchtowerAlertEnum.COMPROMISED_LOGIN) {
                                        url = getContext().getString(R.string.url_watchtower_compromised_learn_more_prefix) + mCompromisedUrlHost;
                                    } else if (alertType == Enumerations.WatchtowerAlertEnum.VULNERABLE_PASSWORD) {
                                        url = getContext().getString(R.string.url_watchtower_vulnerable_learn_more);
                                    }
                                    // Nothing opens when no URL was chosen or
                                    // AutologinActivity.canOpenUrl rejects it.
                                    if (!TextUtils.isEmpty(url)) {
                                        boolean canOpen = AutologinActivity.canOpenUrl(url);
                                        if (canOpen) {
                                            Intent intent = new Intent(getContext(), AutologinActivity.class);
                                            intent.putExtra("SELECTED_URL", url);
                                            getContext().startActivity(intent);
                                        }
                                    }
                                }
                            });
                    mDescription.setText(spannableString);
                    // Without LinkMovementMethod the span would be drawn but would not receive
                    // taps.
                    mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    break;

                case UNSECURED_WEBSITE:

                    // When the item cannot be edited, no link is offered and control falls through
                    // to default, which shows the plain description.
                    if (canEdit()) {
                        SpannableString secureWebsite = makeSpannableString(alert.getDescription(), alert.getSpan(),
                                new AlertSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        if (mItem != null) {
                                            // runAction() runs only if performActionIfAllowed
                                            // permits the action for the item's vault.
                                            new ItemActionHandler() {

                                                @Override
                                                public void runAction() {
                                                    final String secureUrl = toSecureUrl(mItem.mPrimaryUrl);

                                                    // A HEAD request to the https form tests whether the
                                                    // secure site answers without downloading a body.
                                                    // Network failures go to the error listener and show
                                                    // the unreachable dialog, whose positive button can
                                                    // still apply the change.
                                                    StringRequest request = new StringRequest(Request.Method.HEAD, secureUrl, null, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            showSiteUnreachableWarning();
                                                        }
                                                    }) {

                                                        @Override
                                                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                                            // parseNetworkResponse runs off the UI thread, so
                                                            // the result is handled on the UI thread. Edit
                                                            // rights are checked again because they may have
                                                            // changed since the tap.
                                                            final int statusCode = response.statusCode;
                                                            ((AbstractActivity) getContext()).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Only a 200 rewrites the URL; any other status
                                                                    // reaching here shows the same unreachable dialog.
                                                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                                                        if (canEdit()) {
                                                                            // Replaces the old primary URL with its https form
                                                                            // before saving.
                                                                            mItem.updatePrimaryUrl(mItem.mPrimaryUrl, secureUrl);
                                                                            saveItem(mItem);
                                                                        }
                                                                    } else {
                                                                        showSiteUnreachableWarning();
                                                                    }
                                                                }
                                                            });
                                                            return super.parseNetworkResponse(response);
                                                        }
                                                    };

                                                    // Tagged like the other Watchtower requests.
                                                    request.setTag(WT_REQUEST_TAG);
                                                    VolleyHelper.getInstance(getContext()).addToRequestQueue(request);
                                                }
                                            }.performActionIfAllowed((AbstractActivity) getContext(), mItem.getVaultB5());
                                        }
                                    }
                                });
                        mDescription.setText(secureWebsite);
                        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }

                default:
                    // Also reached by UNSECURED_WEBSITE when the item is read-only.
                    mDescription.setText(alert.getDescription());
                    break;
            }

            mIcon.setImageDrawable(alert.getIcon());
            setVisibility(View.VISIBLE);
        }
    }

    private static String toSecureUrl(String url) {
        String trimmed = url.trim();
        if (trimmed.toLowerCase().startsWith(UNSECURED_WEBSITE_PREFIX)) {
            return SECURED_WEBSITE_PREFIX + trimmed.substring(UNSECURED_WEBSITE_PREFIX.length());
        }
        return url.replace(UNSECURED_WEBSITE_PREFIX, SECURED_WEBSITE_PREFIX);
    }

    private boolean isUnsecuredWebSite(GenericItem item) {
        if (item.getTags() != null) {
            for (String tag : item.getTags()) {
                if (tag.equalsIgnoreCase(TAG_HTTP)) {
                    return false;
                }
            }
        }

        return !TextUtils.isEmpty(item.mPrimaryUrl) && item.mPrimaryUrl.toLowerCase().trim().startsWith(UNSECURED_WEBSITE_PREFIX);
    }

    /**
     * Same test with no early-warning shift: true once the current time is past the expiry date
     * itself.
     */
    private boolean hasExpired(GenericItem item) {
        return isExpiringSoon(item, true);
    }

    /**
     * wasExpired selects the mode: true compares now with the expiry date as parsed, false first
     * moves the date back by the grace months. Month-only patterns parse to day 1 of that month,
     * so for a default item with expiry month M the warning starts after day 1 of month M-2.
     * Unparseable dates and bad passport numbers are logged and give false.
     */
    private boolean isExpiringSoon(GenericItem item, boolean wasExpired) {
        SimpleDateFormat sdf;
        String expDateString = item.getExpireDate();
        if (!TextUtils.isEmpty(expDateString)) {
            try {
                // Passport expiry is held as seconds since the epoch; it is turned into
                // milliseconds and formatted as yyyy-MM-dd so the common parse below can read it.
                if (item.mTypeName.equals("wallet.government.Passport")) {
                    sdf = new SimpleDateFormat(PASSPORT_DATE_FORMAT);
                    expDateString = sdf.format(new Date(Long.parseLong(expDateString) * 1000L));
                }
                // getSdf returns the passport pattern for passports, so the text just produced
                // parses back with the same format.
                sdf = getSdf(item);
                Date expDate = sdf.parse(expDateString);
                Calendar cal = Calendar.getInstance();
                cal.setTime(expDate);
                if (!wasExpired) {
                    // Warn (soon expired) at X months before expiry
                    final int gracePeriod = item.mTypeName.equals("wallet.government.Passport") ? PASSPORT_EXPIRING_MONTHS : DEFAULT_EXPIRING_MONTHS;
                    cal.add(Calendar.MONTH, gracePeriod);
                }
                // Moving to month end makes a card count as expired only after the last day of its
                // month, and as expiring soon only after the last day of the shifted month.
                if (item.mTypeName.equals("wallet.financial.CreditCard")) {
                    int lastDayOfTheMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, lastDayOfTheMonth);
                }
                final Date today = new Date();
                Date checkDate = cal.getTime();
                if (today.after(checkDate)) {
                    return true;
                }
            } catch (ParseException | NumberFormatException ex) {
                Utils.saveAppLogToFile(getContext(), "Unable to process date for Watchtower check: " + Utils.getExceptionName(ex));
            }
        }
        return false;
    }

    /**
     * Returns false when the preference is off. Each URL is reduced to its naked domain; the item
     * is compromised when its last password change, derived from the creation date and password
     * history, is not later than the time recorded for that domain. The first match wins and its
     * host is kept for the learn-more link.
     */
    private boolean isCompromised(GenericItem item) {
        mCompromisedUrlHost = "";
        if (MyPreferencesMgr.checkWatchtowerCompromised(getContext())) {
            List<String> stringUrlList = item.getStringUrlList();
            for (String url : stringUrlList) {
                String host = XplatformUtils.INSTANCE.getNakedDomainForUrl(url);
                if(!TextUtils.isEmpty(host)) {
                    long compromisedSiteTimestamp = WatchtowerHelper.getCompromisedSiteTimestamp(host);
                    long lastPwdChangeTimestamp = WatchtowerHelper.getLastPwdChange(item.mCreatedDate, item.mPasswordHistoryList);
                    // Equal timestamps count as compromised, so a change made at the same instant
                    // as the recorded breach is still flagged.
                    if (lastPwdChangeTimestamp <= compromisedSiteTimestamp) {
                        mCompromisedUrlHost = host;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false outright when the vault forbids revealing passwords, so hidden passwords are
     * never scored.
     */
    private boolean isWeakPassword(GenericItem item) {
        if(canNotReveal(item)) {
            return false;
        }

        String pwd;
        if (item.isWebForm() || (item.isPassword())) {
            // Login and password items are scored on the current value held by the password
            // history property.
            ItemProperty passwdProp = item.mPasswordHistoryProperty;
            if (passwdProp != null && passwdProp.hasValue()) {
                pwd = passwdProp.getValue();
                if (!TextUtils.isEmpty(pwd)) {
                    // A PIN such as '1234' is accepted only when the item has no website.
                    if (isPin(pwd) && TextUtils.isEmpty(item.mPrimaryUrl)) { // pin-like password is OK without website url
                        return false;
                    }
                    // The item's stored strength is reused when present; otherwise it is computed
                    // from the password.
                    PasswordStrength strength = item.getPasswordStrength();
                    if(strength == null) {
                        strength = new PasswordStrength(pwd);
                    }
                    // Example: a score of 44 is weak, 45 is not, and 0 is ignored.
                    if (strength != null && strength.getStrength() > 0 && strength.getStrength() <= PWD_MIN_STRENGTH) {
                        return true;
                    }
                }
            }
        } else if (item.hasPasswordField()) {
            // Other items: any password-type property whose key contains 'password' is scored;
            // PINs are skipped regardless of URL and the first weak field returns true.
            for (ItemProperty property : item.getPropertiesList()) {
                if (property.getType().isPasswordType() && property.getKey() != null && property.getKey().contains(PWD_FIELD)) {
                    pwd = property.getValue();
                    if (!TextUtils.isEmpty(pwd)) {
                        if (isPin(pwd)) {
                            continue; // pin-like password is OK for non-website item
                        }
                        PasswordStrength strength = new PasswordStrength(pwd);
                        if (strength != null && strength.getStrength() > 0 && strength.getStrength() <= PWD_MIN_STRENGTH) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts a leak lookup for the value under the 'password' key unless the vault hides passwords
     * or the value is empty. A PIN is looked up only when the item has a primary URL.
     */
    private void checkMainPassword(GenericItem item) {
        if (canNotReveal(item)) {
            return;
        }

        String pwd = item.getPropertyValueForKey(PWD_FIELD);

        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        if (((item.mPrimaryUrl != null) && !TextUtils.isEmpty(item.mPrimaryUrl)) || !isPin(pwd)) {
            checkVulnerablePwd(pwd);
        }
    }

    /**
     * Starts a separate leak lookup for each qualifying field, so several requests can be in
     * flight at once and each match calls displayAlert.
     */
    private void checkPasswordList(GenericItem item) {
        if (canNotReveal(item)) {
            return;
        }

        for (ItemProperty property : item.getPropertiesList()) {
            if (property.getType().isPasswordType() && (property.getKey() != null) && property.getKey().contains(PWD_FIELD)) {
                final String pwd = property.getValue();

                if (TextUtils.isEmpty(pwd) || isPin(pwd)) {
                    continue;
                }
                checkVulnerablePwd(pwd);
            }
        }
    }

    /**
     * Checks if the password was leaked. The password is hashed to SHA1 first and only the
     * first 5 chars of the hash are sent to the remote range lookup service.
     * The result is searched for the rest of the hash. If a match is found, a vulnerable
     * password alert is shown.
     */
    private void checkVulnerablePwd(final String password) {
        // When the preference is off, no hash is computed and nothing is sent.
        if(!MyPreferencesMgr.checkWatchtowerVulnerable(getContext())) {
            return;
        }
        String sha1 = null;
        try {
            sha1 = B5CryptoUtils.sha1Hash(password);
        } catch (B5EncryptionException e) {
            LogUtils.logWtMsg("Encryption exception: " + Utils.getExceptionName(e));
            return;
        }

        if (TextUtils.isEmpty(sha1)) {
            return;
        }

        // The base URL comes from a string resource and the prefix is appended to it as is.
        StringBuilder uri = new StringBuilder(getContext().getResources().getString(R.string.wt_vulnerability_check_url));
        // For a 40-character hash, 5 characters go into the URL and the remaining 35 are kept for
        // the local comparison.
        final String prefix = sha1.substring(0, 5);
        final String suffix = sha1.substring(5, sha1.length());
        uri.append(prefix);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, uri.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each response line is read up to its first colon, and that part is
                        // compared case-insensitively with the suffix; the first match stops the
                        // scan.
                        Scanner scanner = new Scanner(response);
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            String foundSuffix = line.substring(0, line.indexOf(":"));
                            if (suffix.equalsIgnoreCase(foundSuffix)) {
                                WatchtowerAlert alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.VULNERABLE_PASSWORD, null);
                                displayAlert(alert);
                                break;
                            }
                        }
                        scanner.close();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; no alert is shown.
                        LogUtils.logWtMsg("checkVulnerablePwd Error: " + Utils.getStacktraceString(error));
                    }
                });
        // Add the request to the RequestQueue.
        stringRequest.setTag(WT_REQUEST_TAG);
        VolleyHelper.getInstance(getContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Skipped when the preference is off, the item already has a one-time-password field, or it
     * carries a '2fa' tag in any case; it also needs a password and a primary URL. Uses the cached
     * map while it is under an hour old, otherwise fetches it, caches it for all instances and
     * then checks; on failure it only logs.
     */
    private void checkInactive2FA(final GenericItem item) {
        if (!MyPreferencesMgr.checkWatchtower2FA(getContext()) || item.hasTotpField()) {
            return;
        }

        // If the item has 2fa tag return for it was handled
        if (item.getTags() != null) {
            for (String tag : item.getTags()) {
                if (tag.equalsIgnoreCase(TAG_2FA)) {
                    return;
                }
            }
        }

        String pwd = item.getPropertyValueForKey(PWD_FIELD);
        if (TextUtils.isEmpty(pwd) || (item.mPrimaryUrl == null) || TextUtils.isEmpty(item.mPrimaryUrl)) {
            return;
        }

        // Example: fetched at time T, the cache serves checks until T + 3,600,000 ms; after that
        // each check sends a fetch until a response arrives.
        if ((m2FAJson != null) && (System.currentTimeMillis() < (m2FAJsonUpdatedAt + REFRESH_TIME_FOR_JSON))) {
            showInactive2FAIfSupported(item.mPrimaryUrl);
        } else {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getContext().getResources().getString(R.string.wt_inactive_2fa_check_url), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Stored in the static cache before use, so showInactive2FAIfSupported below
                    // reads the new map.
                    m2FAJson = response;
                    m2FAJsonUpdatedAt = System.currentTimeMillis();
                    showInactive2FAIfSupported(item.mPrimaryUrl);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        LogUtils.logWtMsg("checkInactive2FA Error: " + Utils.getStacktraceString(error));
                    }
                }
            });

            // Set the tag on the request.
            request.setTag(WT_REQUEST_TAG);

            // Add the request to the RequestQueue.
            VolleyHelper.getInstance(getContext()).addToRequestQueue(request);
        }
    }

    private void showInactive2FAIfSupported(String url) {
        URI uri = Utils.parseURIFromUrl(url);
        if (uri != null) {
            String host = null;
            if (uri.getHost() != null) {
                host = uri.getHost().toLowerCase().replace(HOST_EXCLUDE, "");
            }
            String strippedUrl = TextUtils.isEmpty(host) ? null : XplatformUtils.INSTANCE.getNakedDomainForHost(host);
            mInactive2FAUrl = null;
            if (!TextUtils.isEmpty(host)) {
                mInactive2FAUrl = m2FAJson.optString(host);
            }

            if (TextUtils.isEmpty(mInactive2FAUrl) && !TextUtils.isEmpty(strippedUrl)) {
                mInactive2FAUrl = m2FAJson.optString(strippedUrl);
            }

            if (!TextUtils.isEmpty(mInactive2FAUrl)) {
                final WatchtowerAlert alert = WatchtowerAlert.create(getContext(), Enumerations.WatchtowerAlertEnum.INACTIVE_2FA, null);
                displayAlert(alert);
            }
        }
    }

    /**
     * Saves on the shared thread pool; the callback gets the item so it can pick which vault to
     * sync afterwards.
     */
    protected void saveItem(final GenericItem item) {
        new SaveItemTask(new WatchtowerItemTaskCallback((AbstractActivity) getContext()).setItemForSaving(item), item, item.mTitle)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Items without a vault are treated as revealable.
     */
    private boolean canNotReveal(GenericItem item) {
        VaultB5 vault = item.getVaultB5();
        return ((vault != null) && !vault.canRevealPwd());
    }

    /**
     * Items without a vault are editable; before any item has been checked, nothing is.
     */
    private boolean canEdit() {
        if (mItem != null) {
            VaultB5 vault = mItem.getVaultB5();
            return ((vault == null) || vault.canUpdate());
        }
        return false;
    }

    /**
     * Example: '123456' is a PIN, '1234567' is too long and '12a4' is not digits only.
     */
    private boolean isPin(String str) {
        return TextUtils.isDigitsOnly(str) && (str.length() <= PIN_MAX_LENGTH);
    }

    /**
     * The combined string is the text followed directly by the link text; the clickable span runs
     * from index text.length() + 1 to its end.
     */
    private SpannableString makeSpannableString(String text, String linkText, AlertSpan span) {
        SpannableString spannableString = new SpannableString(text + linkText);
        spannableString.setSpan(span, text.length() + 1, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shown when the https form cannot be confirmed; the negative button gets no listener of its
     * own, while the positive one applies the https URL anyway if the item is still editable.
     */
    private void showSiteUnreachableWarning() {
        ActivityHelper.getAlertDialogBuilder(getContext(),
                getResources().getString(R.string.watchtower_unreachable_warning_title),
                getResources().getString(R.string.watchtower_unreachable_warning_description),
                getResources().getString(R.string.watchtower_unreachable_warning_btn_negative), null)
                .setPositiveButton(getResources().getString(R.string.watchtower_unreachable_warning_btn_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Update item's url
                        if ((mItem != null) && canEdit()) {
                            String secured = toSecureUrl(mItem.mPrimaryUrl);
                            mItem.updatePrimaryUrl(mItem.mPrimaryUrl, secured);
                            saveItem(mItem);
                        }
                    }
                })
                .show();
    }

    /**
     * Link styling: underlined, bold and white, drawn over the alert card's colour.
     */
    private abstract class AlertSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Static, so it holds no reference to the view; it works only through the activity and the
     * item given by setItemForSaving.
     */
    private static class WatchtowerItemTaskCallback extends ItemTaskCallback {

        WatchtowerItemTaskCallback(AbstractActivity activity) {
            super(activity);
        }

        @Override
        public void onItemTaskCompleted(String[] messages, ItemTask.TaskType type) {
            // After a save, a sync starts for the primary vault when the item has no vault,
            // otherwise for the account that owns the vault.
            final VaultB5 vault = mItemForSaving.getVaultB5();
            if (vault == null) {
                ActivityHelper.launchSyncPrimaryVault(getContext());
            } else {
                ActivityHelper.launchSyncB5Account(getContext(), vault.getParent().mUuid);
            }

            String msg = mActivity.getString(R.string.SavedMsg);
            mProgressDialog.setMessage(msg);
            ProgressBar pb = mProgressDialog.findViewById(android.R.id.progress);
            if (pb != null) {
                // The old drawable's bounds are copied to the success icon so it takes the
                // spinner's place at the same size.
                Rect rect = pb.getIndeterminateDrawable().getBounds();
                pb.setIndeterminateDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_dialog_success));
                pb.getIndeterminateDrawable().setBounds(rect);
            }

            // The dialog closes 500 ms later, leaving the success state visible briefly; the null
            // check covers a dialog already cleared.
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                    }
                }
            }, 500);

            // The screen hosting the view is refreshed so it shows the saved item.
            if (mActivity instanceof ItemActivity) {
                ((ItemActivity) mActivity).reloadItem(false);
            } else if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).refreshRightFrag(false);
            }
        }
    };

    /**
     * Pattern choice: passports use yyyy-MM-dd; other items use yyyy-MM when they have no vault
     * and yyyyMM when they do.
     */
    public static SimpleDateFormat getSdf(GenericItem item) {
        final String defaultDateFormat = ((item.getVaultB5() == null) ? OPV_DEFAULT_DATE_FORMAT : DEFAULT_DATE_FORMAT);
        return new SimpleDateFormat( ((item != null) && !TextUtils.isEmpty(item.mTypeName) && item.mTypeName.equals("wallet.government.Passport") ?
                PASSPORT_DATE_FORMAT : defaultDateFormat));
    }
}
