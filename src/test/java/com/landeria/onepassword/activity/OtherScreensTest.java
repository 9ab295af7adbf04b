package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens with a short job of their own: the diagnostics report, What's new and Help.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void setUp() throws Exception {
        ScreenFixture.freshProcess();
        ScreenFixture.createLocalVault();
    }

    /**
     * The diagnostics screen's send button hands the report to an e-mail app as an attached file (the
     * report itself: DiagnosticReportTest).
     */
    @Test
    public void diagnosticsReportIsSentAsAFile() throws Exception {
        DiagnosticViewerActivity activity = Robolectric.buildActivity(DiagnosticViewerActivity.class,
                new Intent(ScreenFixture.context(), DiagnosticViewerActivity.class)).setup().get();

        activity.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(report), report.getPath().endsWith(".html"));
        assertEquals("text/html", send.getType());
    }

    /** What's new (opened from the Archive category) records that it was seen and opens the changelog in Help. */
    @Test
    public void whatsNewOpensTheChangelogInHelp() throws Exception {
        Category archive = new Category(1).setArchive(ScreenFixture.context().getResources());
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class,
                new Intent(ScreenFixture.context(), WhatsNewActivity.class).putExtra("SELECTED_CATEGORY", archive))
                .setup().get();
        assertTrue(MyPreferencesMgr.isArchiveInfoDisplayed(ScreenFixture.context()));

        whatsNew.findViewById(R.id.feature_btn).performClick();
        Intent help = shadowOf(whatsNew).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        assertEquals(helpScreen.getString(R.string.changelog_url),
                shadowOf((WebView) helpScreen.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(helpScreen.getString(R.string.whats_new_title), helpScreen.getSupportActionBar().getTitle().toString());
    }
}
