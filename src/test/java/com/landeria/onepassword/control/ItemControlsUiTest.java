package com.landeria.onepassword.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Item field controls that do work of their own, on the item screen over the local vault: the password
 * generator of EditNodePwd, the one-time password of EditNodeTotp and the markdown of NotesControl.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemControlsUiTest {

    private static final String TOTP_SECRET = "otpauth://totp/Example:alice?secret=JBSWY3DPEHPK3PXP&issuer=Example";

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
    }

    /** In edit mode the gear of the password field opens the generator, which fills in new passwords. */
    @Test
    public void passwordGeneratorFillsThePasswordField() throws Exception {
        GenericItem alpha = ScreenFixture.saveLogin("Alpha", "alice", "pw-alpha");
        ItemActivity activity = ScreenFixture.viewItem(alpha.mUuId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);
        AbstractNode pwd = ScreenFixture.node(activity, "password");

        pwd.findViewById(R.id.propertyIcon).performClick();
        DataFixture.settle(600);
        View generator = pwd.findViewById(R.id.generatedPwdText);
        String first = ((TextView) generator).getText().toString();
        assertTrue(first.length() > 0);
        assertEquals(first, pwd.getText());
        assertEquals(((TextView) pwd.findViewById(R.id.lengthValue)).getText().toString(), String.valueOf(first.length()));

        pwd.findViewById(R.id.regeneratePwdIcon).performClick();
        DataFixture.settle(300);
        assertNotEquals(first, pwd.getText());
        assertEquals(((TextView) generator).getText().toString(), pwd.getText());
    }

    /** A login with a one-time password field shows the code for the current time. */
    @Test
    public void totpFieldShowsTheCurrentCode() throws Exception {
        GenericItem item = DataFixture.newLogin(null, "Alpha", "alice", "pw-alpha", null);
        item.mSecureContent = "{\"sections\":[{\"name\":\"otp\",\"title\":\"\",\"fields\":[{\"k\":\"concealed\","
                + "\"n\":\"TOTP_1\",\"t\":\"one-time password\",\"v\":\"" + TOTP_SECRET + "\"}]}]}";
        item = ScreenFixture.save(item);
        long before = System.currentTimeMillis() / 1000;
        ItemActivity activity = ScreenFixture.viewItem(item.mUuId);
        long after = System.currentTimeMillis() / 1000;

        AbstractNode totp = ScreenFixture.node(activity, "TOTP_1");
        assertTrue(totp instanceof EditNodeTotp);
        String shown = ((TextView) totp.findViewById(R.id.dataCpy)).getText().toString().replace("\u2022", "");
        // the code of the moment the screen came up (the 30 s period may turn meanwhile)
        String then = XplatformUtils.INSTANCE.generateTotp(TOTP_SECRET, before).getOneTimePassword();
        String now = XplatformUtils.INSTANCE.generateTotp(TOTP_SECRET, after).getOneTimePassword();
        assertTrue(shown + " is neither " + then + " nor " + now, shown.equals(then) || shown.equals(now));
    }

    /** A date field saved as 12:01 UTC of its day shows that day also where the clock is ahead of UTC by more than 12 h. */
    @Test
    public void dateFieldShowsItsDayInAZoneFarEastOfUtc() throws Exception {
        GenericItem item = DataFixture.newLogin(null, "Alpha", "alice", "pw-alpha", null);
        // 2020-01-15 12:01:00 UTC, as the date picker saves it
        item.mSecureContent = "{\"sections\":[{\"name\":\"more\",\"title\":\"\",\"fields\":[{\"k\":\"date\","
                + "\"n\":\"expiry\",\"t\":\"expiry\",\"v\":1579089660}]}]}";
        item = ScreenFixture.save(item);
        TimeZone zone = Utils.mDateFormatyyyyMMdd.getTimeZone();
        Utils.mDateFormatyyyyMMdd.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            ItemActivity activity = ScreenFixture.viewItem(item.mUuId);
            AbstractNode date = ScreenFixture.node(activity, "expiry");
            assertEquals("2020-01-15", ((TextView) date.findViewById(R.id.dataCpy)).getText().toString());
        } finally {
            Utils.mDateFormatyyyyMMdd.setTimeZone(zone);
        }
    }

    /** A database item's database field is labelled Database and takes text when edited. */
    @Test
    public void databaseFieldTakesItsNameAsText() throws Exception {
        GenericItem database = CategoryEnum.DATABASE.getEnumValue();
        database.preparePropertyList();
        database.mTitle = "Shop";
        database.getPropertyForKey("database").setValue("inventory");
        database = ScreenFixture.save(database);
        ItemActivity activity = ScreenFixture.viewItem(database.mUuId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);

        AbstractNode field = ScreenFixture.node(activity, "database");
        assertEquals("Database", ((TextView) field.findViewById(R.id.label)).getText().toString());
        TextView data = field.findViewById(R.id.data);
        assertEquals("inventory", data.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, data.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    /** An attachment whose stored file is gone shows the error only: no viewer opens on a copy left from before. */
    @Test
    public void missingAttachmentOpensNoViewer() throws Exception {
        GenericItem alpha = ScreenFixture.saveLogin("Alpha", "alice", "pw-alpha");
        ItemActivity activity = ScreenFixture.viewItem(alpha.mUuId);
        File attachDir = Utils.getAttachmentDirectory(activity);
        attachDir.mkdirs();
        Files.write(new File(attachDir, "notes.txt").toPath(), "an older file".getBytes(StandardCharsets.UTF_8));
        AttachmentNode node = new AttachmentNode(new LinearLayout(activity), alpha.mUuId, "notes.txt");
        ScreenFixture.started(activity);

        node.doOnClick(node);
        DataFixture.settle(100);
        assertEquals(Collections.emptyList(), ScreenFixture.started(activity));
    }

    /** A secure note's markdown shows formatted, without its marks: a larger heading, bold text and a link. */
    @Test
    public void secureNoteShowsItsMarkdownFormatted() throws Exception {
        GenericItem note = CategoryEnum.SECURE_NOTE.getEnumValue();
        note.preparePropertyList();
        note.getPropertyForKey("notesPlain").setValue("# Router\nThe **guest** password is on [the wiki](https://wiki.example.com).");
        note.mTitle = "Router";
        note = ScreenFixture.save(note);
        ItemActivity activity = ScreenFixture.viewItem(note.mUuId);

        TextView shown = ScreenFixture.node(activity, "notesPlain").findViewById(R.id.dataCpy);
        DataFixture.waitFor(() -> shown.getText().length() > 0 && !shown.getText().toString().contains("**"));
        Spanned text = (Spanned) shown.getText();
        assertEquals("Router\nThe guest password is on the wiki.", text.toString());
        assertEquals("Router", spanned(text, text.getSpans(0, text.length(), RelativeSizeSpan.class)[0]));
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("guest", spanned(text, bold));
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("https://wiki.example.com", link.getURL());
        assertEquals("the wiki", spanned(text, link));
    }

    private static String spanned(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}

