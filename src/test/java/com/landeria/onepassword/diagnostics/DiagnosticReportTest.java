package com.landeria.onepassword.diagnostics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.DiagnosticViewerActivity;
import com.landeria.onepassword.support.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The diagnostics report: the viewer screen builds it (DiagnosticReport + HTMLGenerator) from the HTML
 * assets, the device data and the app and sync logs, and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportTest {

    @Test
    public void viewerShowsReportWithAssetsAndLogs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.saveAppLogToFile(ctx, "app-log-line-1");
        Utils.saveSyncLogToFile(ctx, "sync-log-line-1");

        DiagnosticViewerActivity screen = Robolectric.buildActivity(DiagnosticViewerActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.diagnosticWebView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;

        assertTrue(html.startsWith(asset(ctx, "diagnostics/header.html") + asset(ctx, "diagnostics/bootstrap_css.html") + "</head><body>"));
        assertTrue(html.endsWith(asset(ctx, "diagnostics/footer.html")));
        assertTrue(html.contains(Build.MODEL));
        assertTrue(html.contains("app-log-line-1"));
        assertTrue(html.contains("sync-log-line-1"));
    }

    private static String asset(Context ctx, String path) throws Exception {
        try (InputStream in = ctx.getAssets().open(path); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
