package com.landeria.onepassword.b5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.activity.B5SignUpActivity;
import com.landeria.onepassword.activity.B5WebAdminActivity;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.ItemShareFrag;
import com.landeria.onepassword.activity.LoginActivity;
import com.landeria.onepassword.activity.SetupActivity;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import accountserver.AccountServer;

/**
 * The account server's web pages through the app's web views. Robolectric's WebView loads nothing: the test does
 * the browser's part (fetches the page the view was told to load, posts its form, runs what its script does) and
 * hands the web view client what a browser would (the page finished, the next URL).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private AccountServer mServer;

    @After
    public void tearDown() throws Exception {
        AccountJobsFixture.stop(mServer);
    }

    /** Sign-up (the page at the resource URL) ends in the add-account link, which the app takes to the account screen. */
    @Test
    public void signUpPageMakesTheAccountTheAppSignsInTo() throws Exception {
        Context ctx = DataFixture.reset();
        mServer = AccountJobsFixture.start(8765);
        B5SignUpActivity signUp = Robolectric.buildActivity(B5SignUpActivity.class).setup().get();
        WebView web = signUp.findViewById(R.id.web_view);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(ctx.getString(R.string.b5_prod_sign_up_url), page);
        assertTrue(fetch(page, null, null).contains("<form"));

        // the form sent: the server makes the account and answers with the add-account link
        HttpURLConnection post = connect(page, null, "email=" + URLEncoder.encode("sam@example.com", "UTF-8")
                + "&password=" + URLEncoder.encode(AccountJobsFixture.PASSWORD, "UTF-8"));
        assertEquals(302, post.getResponseCode());
        String link = post.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertTrue(signUp.isFinishing());
        Intent opened = shadowOf(signUp).getNextStartedActivity();
        assertEquals(link, opened.getDataString());

        // the link opens the app: its launcher keeps it, and the first-run set-up screen of a fresh install hands
        // it to the account screen, filled in
        Robolectric.buildActivity(LoginActivity.class, new Intent(opened).setClass(ctx, LoginActivity.class)).setup();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent toAccount = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(B5AccountActivity.class.getName(), toAccount.getComponent().getClassName());
        B5AccountActivity account = Robolectric.buildActivity(B5AccountActivity.class, toAccount).setup().get();
        EditText password = AccountJobsFixture.field(account, 3);
        assertEquals("sam@example.com", AccountJobsFixture.field(account, 1).getText().toString());
        password.setText(AccountJobsFixture.PASSWORD);
        DataFixture.settle(1000);
        account.findViewById(R.id.accountSaveBtn).performClick();
        AccountJobsFixture.finished(account);
        assertEquals("sam@example.com", AccountsCollection.getAccounts().get(0).mEmail);
    }

    /** The admin page: the app signs in a web session, loads the page and hands it the session; the page is behind it. */
    @Test
    public void adminPageOpensBehindTheWebSession() throws Exception {
        Context ctx = DataFixture.reset();
        mServer = AccountJobsFixture.start(0);
        Account account = AccountJobsFixture.signIn(ctx, mServer, "ada@example.com");
        B5WebAdminActivity admin = Robolectric.buildActivity(B5WebAdminActivity.class, new Intent(ctx, B5WebAdminActivity.class)
                .putExtra("_%TOKEN_ACCOUNT_UUID%_", account.mUuid)).setup().get();
        WebView web = DocumentsTest.find(admin.getWindow().getDecorView(), WebView.class);
        DataFixture.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(mServer.getUrl() + "/profile", page);
        assertTrue(fetch(page, null, null).contains("Signing in"));

        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertNotNull(script);
        String json = script.substring(script.indexOf("var session = ") + 14, script.indexOf(";\n", script.indexOf("var session = ")));
        String sessionId = new JSONObject(json).getJSONObject("sessionKey").getString("kid");
        // the page's script keeps the session in its cookie and loads again
        assertTrue(fetch(page, "session=" + sessionId, null).contains("ada@example.com"));
    }

    /**
     * An item's share link (the item screen's "share"), opened in a browser: the server sends it on to the app,
     * which shows the item; or, as the app's fallback, says the item is not available.
     */
    @Test
    public void itemLinkOpensTheItem() throws Exception {
        Context ctx = DataFixture.reset();
        mServer = AccountJobsFixture.start(0);
        Account account = AccountJobsFixture.signIn(ctx, mServer, "ivy@example.com");
        VaultB5 vault = account.getVaults().get(0);
        GenericItem login = DataFixture.save(ctx, DataFixture.newLogin(vault, "Shop", "ivy", "Xk7#mQ2!vR9$wL4p", "https://shop.example.com"));
        ActivityController<ItemActivity> shown = Robolectric.buildActivity(ItemActivity.class, new Intent(ctx, ItemActivity.class)
                .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("SELECTED_ITEM_UUID", login.mUuId).putExtra("VAULT_UUID", vault.mUuid)).setup();
        DataFixture.settle(300);
        shadowOf(shown.get()).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(shown.get()).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(mServer.getUrl() + "/open/i?"));

        // the link opened in a browser: the server sends it on to the app (its launcher keeps it), and the screen in
        // front shows the item
        HttpURLConnection browser = connect(link, null, null);
        assertEquals(302, browser.getResponseCode());
        Uri toApp = Uri.parse(browser.getHeaderField("Location"));
        ActivityController<LoginActivity> launcher = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, toApp).setClass(ctx, LoginActivity.class));
        // the app is running: the launcher comes on top of its task, keeps the link and closes
        shadowOf(launcher.get()).setIsTaskRoot(false);
        launcher.create();
        assertTrue(launcher.get().isFinishing());
        shown.pause().resume();
        DataFixture.waitFor(() -> {
            Intent next = shadowOf(shown.get()).getNextStartedActivity();
            return next != null && login.mUuId.equals(next.getStringExtra("SELECTED_ITEM_UUID"));
        });
        // the app's fallback when it cannot show the item
        assertTrue(fetch(link + "&redirectToNative=false", null, null).contains("Item not available"));
    }

    /**
     * The item's share sheet (the item screen's "share with others"): a web session is made for the account, then
     * the sheet loads the item's share page on the account's server and hands its script that session.
     */
    @Test
    public void shareSheetLoadsTheItemsSharePageBehindAWebSession() throws Exception {
        Context ctx = DataFixture.reset();
        mServer = AccountJobsFixture.start(0);
        Account account = AccountJobsFixture.signIn(ctx, mServer, "una@example.com");
        VaultB5 vault = account.getVaults().get(0);
        GenericItem login = DataFixture.save(ctx, DataFixture.newLogin(vault, "Bank", "una", "Hq8!zT3#pW6$nB1k", "https://bank.example.com"));
        ItemActivity shown = Robolectric.buildActivity(ItemActivity.class, new Intent(ctx, ItemActivity.class)
                .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("SELECTED_ITEM_UUID", login.mUuId).putExtra("VAULT_UUID", vault.mUuid)).setup().get();
        DataFixture.settle(300);
        assertTrue(((Toolbar) shown.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_share_others).isVisible());
        shadowOf(shown).clickMenuItem(R.id.menu_share_others);
        DataFixture.settle(0);
        ItemShareFrag sheet = (ItemShareFrag) shown.getSupportFragmentManager().findFragmentByTag("ItemShareFrag");
        DataFixture.waitFor(() -> shadowOf(sheet.webView).getLastLoadedUrl() != null);
        String page = shadowOf(sheet.webView).getLastLoadedUrl();
        assertEquals(mServer.getUrl() + "/native/share-item/" + vault.mUuid + "/" + login.mUuId, page);
        assertTrue(fetch(page, null, null).contains(login.mUuId));

        // the page finished: the sheet hands its script the web session, one the server holds signed in
        shadowOf(sheet.webView).getWebViewClient().onPageFinished(sheet.webView, page);
        String script = shadowOf(sheet.webView).getLastEvaluatedJavascript();
        String json = script.substring(script.indexOf("var session = ") + 14, script.indexOf(";\n", script.indexOf("var session = ")));
        String sessionId = new JSONObject(json).getJSONObject("sessionKey").getString("kid");
        assertTrue(mServer.sessions.get(sessionId).signedIn);
    }

    private static String fetch(String url, String cookie, String form) throws Exception {
        HttpURLConnection c = connect(url, cookie, form);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection connect(String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }
}
