/*
 * Builds an Emergency Kit PDF and lets the user share it. Account details arrive as intent extras,
 * a bundled HTML page is loaded into a WebView, and once it finishes loading those details are
 * passed to its generateEKFromApp script. The page sends the finished PDF back as base64 through
 * the EmergencyKitWebInterface bridge, which writes it to disk and asks the activity to render the
 * first page. The share button sends the file through a chooser. A successful share returns
 * RESULT_OK to the caller and closes the page, renderer and file descriptor before finishing.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.IOException;

public class EmergencyKitActivity extends AbstractActivity {
    /**
     * With a domain of example.com, onCreate turns this into "/1Password Emergency
     * Kit-example.com.pdf", which generatePdf places inside the emergency kit directory.
     */
    private static final String FILE_EMERGENCY_KIT_PREFIX = "/1Password Emergency Kit-";
    /**
     * onPageFinished compares the loaded URL with this exact string, so the generate call fires
     * only for the kit page.
     */
    private static final String PATH_EMERGENCY_KIT = "file:///android_asset/emergency_kit/emergency_kit.html";
    /**
     * The name under which the bridge object is exposed to the page's JavaScript.
     */
    private static final String JAVA_OBJECT_NAME = "EmergencyKit";
    /**
     * Checked in onActivityResult to recognise the return from the share chooser.
     */
    public static final int SHARE_REQUEST_CODE = 1;

    private WebView mWebView;

    private String mFullName;
    private String mEmail;
    private String mSecretKey;
    private String mServer;
    private String mDomain;
    private String mSetupUrl;
    private String mFileName;

    private MaterialButton mPrimaryButton;

    private ImageView mPdfImage;

    private ViewGroup mProgressLayout;
    private NestedScrollView mNestedScroll;

    /**
     * Assigned by generatePdf on the bridge thread, then read by showPdf and share; share needs it
     * set, and the button stays invisible until showPdf succeeds.
     */
    private File mPdfFile;
    /**
     * The renderer, page and descriptor are opened in showPdf and released together in
     * closeRenderer.
     */
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;

    private ParcelFileDescriptor mFileDescriptor;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.emergency_kit_activity_title));

        setContentView(R.layout.emergency_kit_activity);

        // Without extras all six fields stay null rather than empty.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFullName = extras.getString("com.landeria.onepassword.EXTRA_FULL_NAME", "");
            mEmail = extras.getString("com.landeria.onepassword.EXTRA_EMAIL", "");
            mSecretKey = extras.getString("com.landeria.onepassword.EXTRA_SECRET_KEY", "");
            mServer = extras.getString("com.landeria.onepassword.EXTRA_SERVER", "");
            mDomain = extras.getString("com.landeria.onepassword.EXTRA_DOMAIN", "");
            mSetupUrl = extras.getString("com.landeria.onepassword.EXTRA_SETUP_URL", "");
        }

        mFileName = FILE_EMERGENCY_KIT_PREFIX + mDomain + ".pdf";

        mWebView = findViewById(R.id.webview);
        mPdfImage = findViewById(R.id.image);

        mPrimaryButton = findViewById(R.id.btn_primary);
        mPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                share();
            }
        });

        mProgressLayout = findViewById(R.id.progress_layout);
        mNestedScroll = findViewById(R.id.nested_scroll);

        // The button and preview stay hidden until showPdf has rendered a page, so share cannot
        // run before mPdfFile exists.
        mPrimaryButton.setVisibility(View.INVISIBLE);
        mNestedScroll.setVisibility(View.INVISIBLE);

        // JavaScript is required both for the injected generateEKFromApp call and for the page to
        // reach the bridge object.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new EmergencyKitWebInterface(this), JAVA_OBJECT_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                if (url.equals(PATH_EMERGENCY_KIT)) {
                    final StringBuffer sb = new StringBuffer("javascript:generateEKFromApp(");
                    appendSingleQuote(sb, mFullName, true);
                    appendSingleQuote(sb, mEmail, true);
                    appendSingleQuote(sb, mSecretKey, true);
                    appendSingleQuote(sb, mServer, true);
                    appendSingleQuote(sb, mDomain, true);
                    appendSingleQuote(sb, mSetupUrl, false);
                    sb.append(");");

                    // Call generate EK software function.
                    mWebView.loadUrl(sb.toString());
                }
            }
        });

        mWebView.loadUrl(PATH_EMERGENCY_KIT);
    }

    /**
     * Escapes the value before quoting it: O'Brien becomes 'O\'Brien' and a\b becomes 'a\\b'.
     * Backslashes are doubled first so the backslash added before each quote is not doubled again.
     */
    private void appendSingleQuote(final StringBuffer sb, final String value, final boolean hasTrailingComma) {
        // Escape backslashes and quotes so the value stays inside the JS string literal
        final String escaped = value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
        sb.append("'").append(escaped).append("'");
        if (hasTrailingComma) {
            sb.append(",");
        }
    }

    private void share() {
        // Builds a content URI under the app's file provider authority, so the PDF is sent to the
        // receiving app as a content URI instead of a raw file path.
        final Uri uri = FileProvider.getUriForFile(this, "com.landeria.onepassword.fileprovider", mPdfFile);

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Started for a result so that onActivityResult can tell when the chooser completes.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.emergency_kit_send)), SHARE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other results leave the activity open so the user can share again.
        if (requestCode == SHARE_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            closeRenderer();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves exactly like Back.
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult returns RESULT_CANCELED, so the welcome screen that started
        // this activity stays open.
        closeRenderer();
        finish();
    }

    private void showPdf() {
        // Renders page 0 into a bitmap the size of the page in points, one pixel per point, then
        // reveals the preview and button.
        try {
            // Opened read-only; an IOException here skips all the UI changes below.
            mFileDescriptor = ParcelFileDescriptor.open(mPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            }

            // Render the first page into mPdfImage, we don't take care of displaying mutliple pages
            mCurrentPage = mPdfRenderer.openPage(0);

            // Create a Bitmap with the dimensions of the PDF page
            final Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

            // Render the page with the Bitmap
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the bitmap in the mPdfImage
            mPdfImage.setImageBitmap(bitmap);

            // Report to user that the PDF is ready to display
            mPrimaryButton.setVisibility(View.VISIBLE);
            // Hiding the progress layout and showing the scroll view swaps the loading state for
            // the rendered page.
            mProgressLayout.setVisibility(View.GONE);
            mNestedScroll.setVisibility(View.VISIBLE);
        } catch (final IOException e) {
            // On failure the screen keeps showing progress and the share button stays hidden.
            LogUtils.logMsg("Can't show emergency kit pdf: " + Utils.getStacktraceString(e));
        }
    }

    /**
     * Closes in dependency order: the page first, because PdfRenderer.close throws while a page is
     * still open, then the renderer, then its descriptor. The null checks cover leaving before any
     * PDF was rendered.
     */
    private void closeRenderer() {
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }
        if (null != mPdfRenderer) {
            mPdfRenderer.close();
        }
        try {
            if (null != mFileDescriptor) {
                mFileDescriptor.close();
            }
        } catch (final IOException ignore) {
        }
    }

    /**
     * Static so it holds the activity only through mActivity; the page calls its method by the
     * name EmergencyKit.
     */
    private static class EmergencyKitWebInterface {
        EmergencyKitActivity mActivity;

        EmergencyKitWebInterface(final EmergencyKitActivity activity) {
            mActivity = activity;
        }

        @JavascriptInterface
        public void generatePdf(final String base64EmergencyKitBody) throws Exception {
            final File file = Utils.getEmergencyKitDirectory(mActivity);
            // mkdirs also creates any missing parent directories.
            if (!file.exists()) {
                file.mkdirs();
            }

            mActivity.mPdfFile = new File(file, mActivity.mFileName);
            FileMgr.byteArrayToLocalFile(Base64.decode(base64EmergencyKitBody, Base64.DEFAULT), mActivity.mPdfFile, System.currentTimeMillis());

            // Views can only be touched on the UI thread, hence the hop before showPdf.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.showPdf();
                }
            });
        }
    }
}
