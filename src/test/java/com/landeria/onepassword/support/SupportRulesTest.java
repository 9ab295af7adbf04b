/*
 * Checks how DeepLinkValidator sorts link strings into DeepLinkRequestType values, including links
 * made from B5Utils formats and helpers, and checks that malformed or foreign links give null. The
 * type helper turns a null DeepLink into a null type so that each expectation is a single
 * assertEquals.
 */
package com.landeria.onepassword.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.support.DeepLinkValidator.DeepLinkRequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of support/ that other jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    /** Each link kind LoginActivity hands to DeepLinkValidator, and links it must refuse. */
    @Test
    public void deepLinkKinds() {
        assertEquals(DeepLinkRequestType.DUO_AUTH, type("onepassword://mfa?duoSigResponse=abc"));
        // The code and state parameters select the V4 kind, where duoSigResponse selects the older
        // one.
        assertEquals(DeepLinkRequestType.DUO_V4_AUTH, type("onepassword://mfa?code=abc&state=def"));
        assertEquals(DeepLinkRequestType.DIAGNOSTICS, type("onepassword://diagnostics"));
        assertEquals(DeepLinkRequestType.MINI_DIAGNOSTICS, type("onepassword-help://report"));
        // A query on the report link keeps the same kind.
        assertEquals(DeepLinkRequestType.MINI_DIAGNOSTICS, type("onepassword-help://report?reference=12ab"));
        // the notification links B5Utils builds for Watchtower
        assertEquals(DeepLinkRequestType.WATCHTOWER_COMPROMISED_NOTIFICATION_LIST,
                type(String.format(B5Utils.NOTIFICATION_COMPROMISED_LIST_URI, 3)));
        assertEquals(DeepLinkRequestType.WATCHTOWER_COMPROMISED_NOTIFICATION_ITEM,
                type(String.format(B5Utils.NOTIFICATION_COMPROMISED_ITEM_URI, "ITEM1", "VAULT1")));
        // account links go through the core's classification
        AccountKey key = new AccountKey("A3-ABCDEF-GHJKLM-NPQRS-TVWXY-Z2345-6789A");
        // getAddAccountURLString combines the email, the key and the server URL into one link, and
        // that link must classify as a sign-in.
        assertEquals(DeepLinkRequestType.B5_SIGN_IN,
                type(B5Utils.getAddAccountURLString("bob@example.com", key, "https://myteam.example.com")));
        assertEquals(DeepLinkRequestType.B5_ITEM_LINK,
                type("onepassword://open/i?a=ACCT&v=VAULT&i=ITEM&h=myteam.example.com"));
        assertEquals(DeepLinkRequestType.OP8_STANDALONE_MIGRATION, type("onepassword7://migrateStandalone"));
        // the Dropbox sign-in answer under the app key as written (a "_" that java.net.URI refuses in a scheme)
        assertEquals(DeepLinkRequestType.DROPBOX_AUTH, type("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2code%3A&state=s"));

        // A count that is not a number makes the whole link unrecognised, rather than classified
        // with a default.
        assertNull(DeepLinkValidator.INSTANCE.getDeepLink("onepassword://notification-compromised-list?count=abc"));
        // An ordinary web URL is not one of the app's links.
        assertNull(DeepLinkValidator.INSTANCE.getDeepLink("https://example.com/"));
        // Text that does not parse as a link gives null, not an exception.
        assertNull(DeepLinkValidator.INSTANCE.getDeepLink("not a link"));
    }

    /**
     * Returns null for an unrecognised link, so a test can also assert that no kind applies.
     */
    private static DeepLinkRequestType type(String link) {
        DeepLinkValidator.DeepLink deepLink = DeepLinkValidator.INSTANCE.getDeepLink(link);
        return deepLink == null ? null : deepLink.getType();
    }
}
