/*
 * Opens What's new for the Archive category and checks that it records the archive info as seen,
 * and that its button starts Help loading the changelog page under the What's new title.
 */
package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens with a short job of their own: What's new and Help (the diagnostics screen: DiagnosticReportTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from DataFixture's reset state.
        DataFixture.reset();
    }

    /** What's new (opened from the Archive category) records that it was seen and opens the changelog in Help. */
    @Test
    public void whatsNewOpensTheChangelogInHelp() throws Exception {
        // The Archive category is passed under the extra name What's new reads.
        Category archive = new Category(1).setArchive(ScreenFixture.context().getResources());
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class,
                new Intent(ScreenFixture.context(), WhatsNewActivity.class).putExtra("SELECTED_CATEGORY", archive))
                .setup().get();
        // Being shown is enough to set the flag.
        assertTrue(MyPreferencesMgr.isArchiveInfoDisplayed(ScreenFixture.context()));

        whatsNew.findViewById(R.id.feature_btn).performClick();
        // The feature button starts Help rather than showing the changelog itself.
        Intent help = shadowOf(whatsNew).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        // Help loads the changelog URL resource in its WebView.
        assertEquals(helpScreen.getString(R.string.changelog_url),
                shadowOf((WebView) helpScreen.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(helpScreen.getString(R.string.whats_new_title), helpScreen.getSupportActionBar().getTitle().toString());
    }
}
