/*
 * Builds the diagnostics viewer over a fresh state with one app log line and one sync log line
 * saved, then reads the page the WebView was last given. The page must start with the header and
 * stylesheet assets followed by the opening body, end with the footer asset, and contain the
 * device model and both log lines. A click on the save item in the action bar's custom view must
 * start a chooser that wraps an ACTION_SEND of type text/html whose stream points to a .html file.
 */
package com.landeria.onepassword.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.DiagnosticViewerActivity;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.support.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The diagnostics report: the viewer screen builds it (DiagnosticReport + HTMLGenerator) from the HTML
 * assets, the device data and the app and sync logs, shows it, and its send button hands it to an e-mail
 * app as an attached file.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportTest {

    @Test
    public void viewerShowsTheReportWithAssetsAndLogsAndSendsItAsAFile() throws Exception {
        Context ctx = DataFixture.reset();
        Utils.saveAppLogToFile(ctx, "app-log-line-1");
        Utils.saveSyncLogToFile(ctx, "sync-log-line-1");

        DiagnosticViewerActivity screen = Robolectric.buildActivity(DiagnosticViewerActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.diagnosticWebView);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, and data is the
        // page text it was given.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;

        // The prefix is an exact concatenation, so the header, the stylesheet and the opening body
        // must come in this order with nothing between them.
        assertTrue(html.startsWith(asset(ctx, "diagnostics/header.html") + asset(ctx, "diagnostics/bootstrap_css.html") + "</head><body>"));
        assertTrue(html.endsWith(asset(ctx, "diagnostics/footer.html")));
        assertTrue(html.contains(Build.MODEL));
        assertTrue(html.contains("app-log-line-1"));
        assertTrue(html.contains("sync-log-line-1"));

        screen.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(report), report.getPath().endsWith(".html"));
    }

    private static String asset(Context ctx, String path) throws Exception {
        // With "\A" as the delimiter, next returns the whole stream as one token; an empty asset
        // has no token, so "" is returned.
        try (InputStream in = ctx.getAssets().open(path); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
