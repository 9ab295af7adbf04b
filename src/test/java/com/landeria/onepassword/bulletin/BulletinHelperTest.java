package com.landeria.onepassword.bulletin;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import accountserver.AccountServer;
import accountserver.Downloads;

/**
 * The bulletin: BulletinHelper.check (run at app start) downloads the bulletin of the device language from
 * the resource URL (the account server's downloads) and stores it; getBulletinBanner (the banners on the
 * screens) reads the banner for the local vault, or for the accounts' types (team before family).
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinHelperTest {

    private final File mServedFiles = Downloads.folder;
    private AccountServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
            Downloads.folder = mServedFiles;
        }
    }

    @Test
    public void downloadedBulletinGivesTheBanner() throws Exception {
        Context ctx = DataFixture.reset();
        // the account server on the resource URL's port, its bulletin of the device language from a folder of the test
        Downloads.folder = Files.createTempDirectory("files").toFile();
        File served = new File(Downloads.folder, "bulletin/" + Locale.getDefault().getLanguage() + ".json");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), bulletin("Vault news", 3).getBytes(StandardCharsets.UTF_8));
        mServer = AccountServer.start(new URL(ctx.getString(com.landeria.onepassword.R.string.bulletin_download_url)).getPort(), null);

        check(ctx, "Vault news");
        BulletinHelper.Banner banner = BulletinHelper.INSTANCE.getBulletinBanner(ctx);
        assertEquals("standalone", banner.getId());
        assertEquals(3, banner.getVersion());
        assertEquals("Vault news", banner.getTitle());
        assertEquals("Read", banner.getPrimaryBtn());
        assertEquals("https://example.com/news", banner.getUrl());

        // a newer bulletin replaces the stored one
        Files.write(served.toPath(), bulletin("Newer news", 4).getBytes(StandardCharsets.UTF_8));
        check(ctx, "Newer news");

        // with accounts, the banner of the highest account type in the order family, individual, team
        AccountsCollection.addAcct(account("A1", "F"));
        AccountsCollection.addAcct(account("A2", "B"));
        banner = BulletinHelper.INSTANCE.getBulletinBanner(ctx);
        assertEquals("B", banner.getId());
        assertEquals("Team news", banner.getTitle());
    }

    /**
     * Runs the check as the app start does and waits for its refresh broadcast and the banner it stored (the
     * check the app's own start ran may also reach the server and broadcast).
     */
    private static void check(Context ctx, String title) throws Exception {
        final boolean[] refreshed = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("_%BROADCAST_REFRESH_BULLETIN_SERVICE%_"));
        try {
            BulletinHelper.INSTANCE.check();
            DataFixture.waitFor(() -> refreshed[0] && BulletinHelper.INSTANCE.getBulletinBanner(ctx) != null
                    && title.equals(BulletinHelper.INSTANCE.getBulletinBanner(ctx).getTitle()));
        } finally {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        }
    }

    private static Account account(String uuid, String type) {
        Account account = new Account();
        account.mUuid = uuid;
        account.mAcctType = type;
        return account;
    }

    private static String bulletin(String standaloneTitle, int version) {
        return "{\"stable\":{"
                + "\"standalone\":{\"version\":" + version + ",\"url\":\"https://example.com/news\","
                + "\"banner\":{\"title\":\"" + standaloneTitle + "\",\"short_title\":\"News\",\"message\":\"Read all about it\",\"primary\":\"Read\"}},"
                + "\"b5\":{\"family\":{\"version\":1,\"banner\":{\"title\":\"Family news\"}},"
                + "\"team\":{\"version\":2,\"url\":\"https://example.com/team\",\"banner\":{\"title\":\"Team news\"}}}},"
                + "\"beta\":{}}";
    }
}
