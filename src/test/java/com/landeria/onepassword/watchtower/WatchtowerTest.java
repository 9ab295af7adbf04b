package com.landeria.onepassword.watchtower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations.WatchtowerAlertEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.watchtower.worker.WatchtowerDownloadWorker;
import com.landeria.onepassword.watchtower.worker.WatchtowerWorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import accountserver.AccountServer;
import accountserver.Downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Watchtower: the compromised-sites download (its worker, from the account server's downloads at the resource
 * URL) builds the set of
 * compromised logins of the local vault, and the item screen's Watchtower card flags a compromised login,
 * a weak password and an http:// website.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchtowerTest {

    private Context mCtx;
    private AccountServer mServer;
    private File mFiles;
    private final File mServedFiles = Downloads.folder;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
        DataFixture.unlockedPrimaryVault(mCtx);
        OnePassApp.setOpvFormat(true);
    }

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            mServer.stop();
            Downloads.folder = mServedFiles;
        }
        // the loaded sites and the compromised sets are statics: leave them empty for the next test
        writeSitesFile("{}");
        WatchtowerHelper.processCompromisedSitesFile(mCtx);
        WatchtowerHelper.clearCompromisedItems(mCtx);
    }

    @Test
    public void downloadedSitesMarkCompromisedLogins() throws Exception {
        GenericItem shop = DataFixture.save(mCtx, DataFixture.newLogin(null, "Shop", "bob", "Xk7#mQ2!vR9$wL4p", "https://login.shop.example.net/"));
        GenericItem bank = DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "bob", "Xk7#mQ2!vR9$wL4q", "https://bank.example.org"));
        String url = serveSites();

        // first download, when the app starts on a new install: stored as the definitions, breach after the shop
        // password was set
        long lastModified = (System.currentTimeMillis() / 1000 - 3600) * 1000;
        publish("{\"example.net\":" + (shop.mCreatedDate + 60) + ",\"elsewhere.example.com\":1}", lastModified);
        ((Application) mCtx).onCreate();
        DataFixture.waitFor(() -> MyPreferencesMgr.getWatchtowerFileLastModified(mCtx) == lastModified && DataFixture.backgroundIdle());
        assertCompromised(shop.mUuId);

        // a newer list adds the bank's site: it replaces the stored one
        String sites = "{\"example.net\":" + (shop.mCreatedDate + 60) + ",\"example.org\":" + (bank.mCreatedDate + 60) + "}";
        publish(sites, lastModified + 60000);
        runDownloadWorker(url);
        assertEquals(sites, new String(java.nio.file.Files.readAllBytes(
                new File(mCtx.getFilesDir(), WatchtowerHelper.WATCHTOWER_FILE_NAME).toPath()), StandardCharsets.UTF_8));
        assertCompromised(shop.mUuId, bank.mUuId);
    }

    /**
     * A first download that fails (the server has no list yet) stores no definitions, so the next download is
     * stored as the first one: no diff that would report every site as newly compromised.
     */
    @Test
    public void failedFirstDownloadLeavesNoDefinitions() throws Exception {
        String url = serveSites();
        try {
            WatchtowerHelper.downloadWatchtowerDefinitions(mCtx, url);
            fail("a missing list was downloaded");
        } catch (Exception expected) {
        }
        assertFalse(new File(mCtx.getFilesDir(), WatchtowerHelper.WATCHTOWER_FILE_NAME).exists());

        publish("{\"example.net\":1}", System.currentTimeMillis() - 3600000);
        WatchtowerHelper.downloadWatchtowerDefinitions(mCtx, url);
        assertEquals("{\"example.net\":1}", new String(java.nio.file.Files.readAllBytes(
                new File(mCtx.getFilesDir(), WatchtowerHelper.WATCHTOWER_FILE_NAME).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(mCtx.getFilesDir(), WatchtowerHelper.WATCHTOWER_DIFF_FILE_NAME).exists());
    }

    @Test
    public void itemScreenFlagsCompromisedWeakAndHttpLogins() throws Exception {
        GenericItem breached = DataFixture.save(mCtx, DataFixture.newLogin(null, "Shop", "bob", "Xk7#mQ2!vR9$wL4p", "https://shop.example.net/login"));
        GenericItem weak = DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "bob", "password1", "https://bank.example.org"));
        GenericItem plain = DataFixture.save(mCtx, DataFixture.newLogin(null, "Forum", "bob", "Xk7#mQ2!vR9$wL4q", "http://forum.example.org"));
        GenericItem fine = DataFixture.save(mCtx, DataFixture.newLogin(null, "Mail", "bob", "Xk7#mQ2!vR9$wL4r", "https://mail.example.org"));
        // the compromised-sites file as the download worker stores it, loaded as the worker does
        writeSitesFile("{\"example.net\":" + (breached.mCreatedDate + 60) + "}");
        WatchtowerHelper.processCompromisedSitesFile(mCtx);

        assertEquals(title(WatchtowerAlertEnum.COMPROMISED_LOGIN), alertShownFor(breached));
        assertEquals(title(WatchtowerAlertEnum.WEAK_PASSWORD), alertShownFor(weak));
        assertEquals(title(WatchtowerAlertEnum.UNSECURED_WEBSITE), alertShownFor(plain));
        assertNull(alertShownFor(fine));
    }

    /** The title on the Watchtower card of the item screen (ItemFrag) for the item, or null when hidden. */
    private String alertShownFor(GenericItem item) throws Exception {
        WatchtowerView card = ScreenFixture.viewItem(item.mUuId).findViewById(R.id.watchtower_view);
        return card.getVisibility() == View.VISIBLE ? ((TextView) card.findViewById(R.id.text_title)).getText().toString() : null;
    }

    private void writeSitesFile(String sites) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(mCtx.getFilesDir(), WatchtowerHelper.WATCHTOWER_FILE_NAME))) {
            out.write(sites.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String title(WatchtowerAlertEnum alert) {
        return mCtx.getString(alert.getTitleResId());
    }

    /**
     * The account server on the port of the resource URL, its downloads from a folder of this test; returns the
     * URL the app downloads the compromised-sites file from.
     */
    private String serveSites() throws Exception {
        mFiles = new File(java.nio.file.Files.createTempDirectory("files").toFile(), "watchtower");
        mFiles.mkdirs();
        Downloads.folder = mFiles.getParentFile();
        String url = mCtx.getString(R.string.wt_db_download_url);
        mServer = AccountServer.start(new java.net.URL(url).getPort(), null);
        return url;
    }

    /** The compromised-sites file the server hands out, with its date. */
    private void publish(String sites, long lastModified) throws Exception {
        File db = new File(mFiles, "db");
        java.nio.file.Files.write(db.toPath(), sites.getBytes(StandardCharsets.UTF_8));
        db.setLastModified(lastModified);
    }

    /** Runs the download worker with the input WatchtowerWorkManager gives it, then rebuilds the set. */
    private void runDownloadWorker(String url) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WatchtowerDownloadWorker.class)
                .setInputData(WatchtowerWorkManager.INSTANCE.createWorkRequest(url).getWorkSpec().input).build();
        WorkManager.getInstance(mCtx).enqueue(request);
        UUID id = request.getId();
        DataFixture.waitFor(() -> WorkManager.getInstance(mCtx).getWorkInfoById(id).get().getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(mCtx).getWorkInfoById(id).get().getState());
    }

    /** WatchtowerHelper rebuilds the compromised logins (as after an item is saved): these, and no others. */
    private void assertCompromised(String... uuids) throws Exception {
        List<String> expected = new ArrayList<>(Arrays.asList(uuids));
        expected.sort(null);
        WatchtowerHelper.generateCompromisedItems(mCtx);
        DataFixture.waitFor(() -> expected.equals(compromisedUuids()));
    }

    private List<String> compromisedUuids() {
        List<String> uuids = new ArrayList<>();
        for (GenericItemBase item : WatchtowerHelper.getCompromisedItemsList(mCtx, null, true)) {
            uuids.add(item.mUuId);
        }
        uuids.sort(null);
        return uuids;
    }
}
