package com.landeria.onepassword.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.generated.B5ItemLinkComponents;
import com.landeria.onepassword.core.generated.B5SignInComponents;
import com.landeria.onepassword.core.generated.GeneratePasswordRequest;
import com.landeria.onepassword.core.generated.GeneratePasswordResponse;
import com.landeria.onepassword.core.generated.MdEvent;
import com.landeria.onepassword.core.generated.MdFormatting;
import com.landeria.onepassword.core.generated.PasswordType;
import com.landeria.onepassword.core.generated.SeparatorType;
import com.landeria.onepassword.core.generated.TotpGeneratorResponse;
import com.landeria.onepassword.core.generated.UrlClassification;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedRequestItem;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedResponseItem;
import com.landeria.onepassword.core.generated.WordListType;
import com.landeria.onepassword.support.TotpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The native core (through its stand-in) as the app calls it via XplatformUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class XplatformUtilsTest {

    private static final XplatformUtils CORE = XplatformUtils.INSTANCE;

    /** Issues 9/10: RFC 6238 vector (SHA-1, secret "12345678901234567890", T = 59 s), as EditNodeTotp calls it. */
    @Test
    public void totpForKnownSecretAndTime() throws Exception {
        TotpGeneratorResponse totp = CORE.generateTotp(
                "otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8&period=30", 59);
        assertNotNull(totp);
        assertEquals("94287082", totp.getOneTimePassword());
        assertEquals(30, totp.getPeriod());
        assertEquals(1, totp.getRemaining());
        // a bare secret (FillingUtils passes the item's secret) gives the 6-digit code
        assertEquals("287082", CORE.generateTotp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59).getOneTimePassword());
        // a bad secret reaches the caller as TotpException (EditNodeTotp then shows the raw value)
        try {
            CORE.generateTotp("otpauth://totp/x?secret=not*base32", 59);
            fail("TotpException expected");
        } catch (TotpException expected) {
        }
    }

    @Test
    public void nakedDomains() {
        assertEquals("example.co.uk", CORE.getNakedDomainForUrl("https://login.mail.example.co.uk/path?q=1"));
        assertEquals("example.com", CORE.getNakedDomainForHost("www.example.com"));
        assertTrue(CORE.nakedDomainEquals("https://a.example.com", "http://b.example.com/x"));
        assertFalse(CORE.nakedDomainEquals("https://example.com", "https://example.org"));
        // empty input is handed back without calling the core
        assertEquals("", CORE.getNakedDomainForUrl(""));
    }

    /** The request kinds control/PasswordGenerator builds, and the strength it shows. */
    @Test
    public void passwordGenerationPerKindAndStrength() {
        GeneratePasswordResponse chars = CORE.generatePassword(
                new GeneratePasswordRequest(PasswordType.Characters, 24L, null, null, true, true, false, null));
        assertEquals(24, chars.getPassword().length());
        assertTrue(chars.getPassword().matches(".*[0-9].*"));
        assertTrue(chars.getPassword().matches(".*[^A-Za-z0-9].*"));
        assertTrue(chars.getStrengthPercent() > 50 && chars.getStrengthPercent() <= 100);

        GeneratePasswordResponse words = CORE.generatePassword(new GeneratePasswordRequest(PasswordType.Words, 4L,
                SeparatorType.Hyphens, WordListType.FullWords, false, false, true, null));
        assertEquals(4, words.getPassword().split("-").length);
        assertTrue(words.getPassword().matches(".*[A-Z].*"));

        GeneratePasswordResponse pin = CORE.generatePassword(
                new GeneratePasswordRequest(PasswordType.Pin, 6L, null, null, false, false, false, null));
        assertTrue(pin.getPassword().matches("[0-9]{6}"));

        // an error reply ends as null (the generator then clears its field)
        assertNull(CORE.generatePassword(new GeneratePasswordRequest(PasswordType.Characters, 0L, null, null, null, null, null, null)));

        assertTrue(CORE.getPasswordStrength("password") < CORE.getPasswordStrength("t7#Vq9!mZ2&kLp4$"));
        assertEquals(0f, CORE.getPasswordStrength(null), 0f);
    }

    /** The chunks control/NotesControlAbstract turns into spans. */
    @Test
    public void markdownToJson() {
        List<MdEvent> chunks = CORE.markdownToJson("# Title\n\nSome **bold** and [site](https://example.com)").getChunks();
        MdEvent title = chunk(chunks, "Title");
        assertEquals(1L, ((MdFormatting.Heading) title.getFormatting().get(0)).getContent().getLevel());
        assertTrue(chunk(chunks, "bold").getFormatting().get(0) instanceof MdFormatting.Strong);
        MdFormatting.Link link = (MdFormatting.Link) chunk(chunks, "site").getFormatting().get(0);
        assertEquals("https://example.com", link.getContent().getUrl());
    }

    /** ItemFrag shares a link, AbstractActivity classifies an opened one and falls back to the web link. */
    @Test
    public void itemSharingLink() {
        String link = CORE.generateItemSharingLink("ACCT", "VAULT", "ITEM", "https://team.example.com");
        assertNotNull(link);
        UrlClassification classification = CORE.getB5UrlClassification(link);
        B5ItemLinkComponents parts = ((UrlClassification.B5ItemLink) classification).getContent();
        assertEquals("ACCT", parts.getAccountUuid());
        assertEquals("VAULT", parts.getVaultUuid());
        assertEquals("ITEM", parts.getItemUuid());
        assertEquals("https://team.example.com", parts.getHost());
        String fallback = CORE.generateFallbackItemSharingLink(link);
        assertTrue(fallback, fallback.startsWith("https://team.example.com/") && fallback.contains("ITEM"));
        assertNull(CORE.generateFallbackItemSharingLink("https://example.com/other"));
    }

    /** B5AccountActivity cleans the typed team URL and reads add-account links; DeepLinkValidator classifies. */
    @Test
    public void b5SignInUrls() {
        assertEquals("https://myteam.example.com", CORE.sanitizeB5SignInUrl("myteam", "example.com"));
        assertEquals("https://myteam.example.com", CORE.sanitizeB5SignInUrl(" HTTPS://MyTeam.Example.com/signin ", "example.com"));
        assertEquals("http://localhost:8765", CORE.sanitizeB5SignInUrl("http://localhost:8765/", "example.com"));
        assertNull(CORE.sanitizeB5SignInUrl("ftp://myteam.example.com", "example.com"));

        AccountKey key = new AccountKey("A3-ABCDEF-GHJKLM-NPQRS-TVWXY-Z2345-6789A");
        String addLink = B5Utils.getAddAccountURLString("bob@example.com", key, "https://myteam.example.com");
        B5SignInComponents signIn = ((UrlClassification.B5SignIn) CORE.getB5UrlClassification(addLink)).getContent();
        assertEquals("bob@example.com", signIn.getEmailAddress());
        assertEquals(key.getKeyFull(), signIn.getSecretKey());
        assertEquals("https://myteam.example.com", signIn.getServer());
        assertTrue(CORE.getB5UrlClassification(B5Utils.getOp8AddAccountURLString("bob@example.com", key, "https://x.example.com"))
                instanceof UrlClassification.B5SignIn);
        assertNull(CORE.getB5UrlClassification("https://example.com/nothing"));
    }

    /** WatchtowerHelper: the diff of two site lists, then the items whose password predates a listed breach. */
    @Test
    public void watchtowerDiffAndCompromisedMatching() throws Exception {
        HashMap<String, Long> existing = new HashMap<>();
        existing.put("old.example.com", 100L);
        HashMap<String, Long> downloaded = new HashMap<>(existing);
        downloaded.put("breached.example.org", 200L);
        HashMap<String, Long> diff = CORE.getWatchtowerDiff(existing, downloaded).getCompromisedWebsitesDiff();
        assertEquals(1, diff.size());
        assertEquals(Long.valueOf(200L), diff.get("breached.example.org"));

        List<WatchtowerCompromisedRequestItem> items = Arrays.asList(
                new WatchtowerCompromisedRequestItem("", "", "BEFORE", Arrays.asList("https://breached.example.org/login"), 150L),
                new WatchtowerCompromisedRequestItem("", "", "AFTER", Arrays.asList("https://breached.example.org"), 250L),
                new WatchtowerCompromisedRequestItem("", "", "OTHER", Arrays.asList("https://old.example.com"), 50L));
        List<WatchtowerCompromisedResponseItem> hits = CORE.getWatchtowerCompromisedWebsiteItems(diff, items).getItems();
        assertEquals(1, hits.size());
        assertEquals(new WatchtowerCompromisedResponseItem("", "", "BEFORE"), hits.get(0));
    }

    private static MdEvent chunk(List<MdEvent> chunks, String text) {
        for (MdEvent chunk : chunks) {
            if (chunk.getText().equals(text)) {
                return chunk;
            }
        }
        throw new AssertionError("no chunk '" + text + "' in " + chunks);
    }
}
