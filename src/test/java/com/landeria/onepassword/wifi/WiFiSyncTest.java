/*
 * Drives the app's Wi-Fi sync under Robolectric against a desktop server running in the same
 * process. The first test goes from first-run setup through pairing and the first sync into the
 * main list, then edits an item and checks that the change reaches the desktop's vault. The second
 * test starts the sync worker with Wi-Fi prefs set and answers its network service search by hand
 * through the NsdManager shadow. Each test calls DataFixture.reset() first; the mDesktop field is
 * shared with the @After method, which stops the server.
 */
package com.landeria.onepassword.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.RightFrag;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.activity.wifi.WiFiSyncActivity;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.sync.SyncTestSupport;
import com.landeria.onepassword.sync.result.SyncResult;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wifidesktop.DesktopVault;
import wifidesktop.WiFiDesktop;

/**
 * WiFi sync with the desktop (the wifidesktop stand-in, announced on the network by DesktopHost), from
 * first-run setup: Wi-Fi Sync lists the desktop, a wrong secret is refused, the right one and the desktop
 * vault's master password bring its items into the main lists; an item edited in the app reaches the
 * desktop's vault with the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSyncTest {

    /**
     * The desktop is built with this value and the test also types it, so the accepted-secret step
     * depends on the two matching.
     */
    static final String SECRET = "SEKR ETCO DE42";
    /**
     * Opens the desktop's vault and is later typed as the master password, so the vault's items
     * can be read into the app.
     */
    static final String DESK_PWD = "Desk top pwd 5";

    /**
     * Set only by the first test; it stays null in the second, which starts no server.
     */
    private WiFiDesktop mDesktop;

    @After
    public void stopDesktop() throws Exception {
        // Stops the running server so it does not carry over into the next test.
        if (mDesktop != null) {
            mDesktop.stop(1000);
        }
    }

    @Test
    public void setupPairsWithTheDesktopAndSyncsBothWays() throws Exception {
        Application app = DataFixture.reset();
        mDesktop = new WiFiDesktop(SECRET, new DesktopVault(SyncTestSupport.newDir(app, "desktop"), DESK_PWD), 0);
        // startAndWait returns once the desktop is up, and its result goes to DesktopHost before
        // the app starts, so the Wi-Fi screen can find it.
        DesktopHost.install(app, mDesktop.startAndWait());
        DesktopVault vault = mDesktop.getVault();

        Activity setup = AppStart.start();
        setup.findViewById(R.id.wifi_choice).performClick();
        // Robolectric records the launch but does not run it, so the test builds the Wi-Fi screen
        // itself from the recorded intent.
        ShadowActivity.IntentForResult wifiStart = shadowOf(setup).getNextStartedActivityForResult();
        WiFiSyncActivity wifi = Robolectric.buildActivity(WiFiSyncActivity.class, wifiStart.intent).setup().get();
        DataFixture.waitFor(() -> AppStart.visibleTexts(wifi.getWindow().getDecorView()).contains("Office Desktop"));
        wifi.findViewById(R.id.wifi_sync_clickable_row).performClick();
        DataFixture.settle(300);
        TextView entry = wifi.findViewById(R.id.remoteKeychainPwd);
        // The test polls this list later, so it must keep growing while messages appear; a refusal
        // message is caught even after it has been replaced.
        List<String> entryTexts = ScreenFixture.textsShown(entry);

        enter(wifi, "WRONG SECRET 1");
        DataFixture.waitFor(() -> entryTexts.contains(wifi.getString(R.string.WiFiSyncSecretInvalidMsg)));
        // Runs the main looper's posted work for the next second before the right secret is typed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        enter(wifi, SECRET);
        TextView line2 = wifi.findViewById(R.id.userMessageLine2);
        // Secret accepted: the second message line now asks for the desktop vault's master
        // password.
        DataFixture.waitFor(() -> line2.getText().toString().equals(wifi.getString(R.string.WiFiSyncUiEnterMasterPwdMsg)));
        enter(wifi, DESK_PWD);
        // The screen finishes on its own once the first sync ends.
        DataFixture.waitFor(wifi::isFinishing);
        assertEquals(wifi.getString(R.string.WiFiSyncCompletedSuccess), line2.getText().toString());

        // Hands the Wi-Fi screen's result code back to setup, which then starts the main screen.
        shadowOf(setup).receiveResult(wifiStart.intent, shadowOf(wifi).getResultCode(), null);
        Intent mainStart = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainStart.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainStart).setup().get();
        DataFixture.settle(500);
        shadowOf(main).clickMenuItem(R.id.menu_launch_search);
        // Waits for all three desktop items, because the list fills after the search menu is
        // clicked.
        DataFixture.waitFor(() -> listedTitles(main).size() == 3);
        assertEquals(List.of("Bank", "Door codes", "Travel card"), listedTitles(main));

        // The value returned here identifies the item in the app (viewItem, getItem) and in the
        // vault (openItem).
        String bank = vault.findItem("Bank");
        ItemActivity item = ScreenFixture.viewItem(bank);
        shadowOf(item).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);
        ScreenFixture.node(item, "username").setText("alice@bank.example");
        item.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();
        // Waits until the edit is saved in the app's record manager, so the next sync has a change
        // to push.
        DataFixture.waitFor(() -> "alice@bank.example".equals(ScreenFixture.recordMgr().getItem(bank)
                .fillProperties(app).getPropertyValueForKey("username")));
        DataFixture.settle(500);

        // onRefresh starts the sync, and awaitSync returns its result once it is done.
        SyncResult result = SyncTestSupport.awaitSync(app, () -> frag(main).onRefresh());
        // On failure, the sync's final message becomes the assertion text.
        assertEquals(result.getFinalMsg(), SyncStatusEnum.SUCCESS, result.getSyncStatus());
        // Reads the item back from the desktop's vault and collects the "value" of each entry
        // under d.fields.
        JSONArray fields = vault.openItem(bank).getJSONObject("d").getJSONArray("fields");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            values.add(fields.getJSONObject(i).optString("value"));
        }
        assertTrue(values.toString(), values.contains("alice@bank.example"));
        // the worker's NSD search (ResolvingTask) waits out its 10 s window; let it end inside this test
        DataFixture.settle(0);
    }

    /**
     * The sync worker looks for the paired desktop (as the WiFi screen leaves it paired): a service on the
     * network whose name ends with its only at-sign is passed over, and the desktop's failed resolve ends the
     * search, reported once (not again when the search window closes).
     */
    @Test
    public void syncPassesOverAnOddServiceNameAndReportsAFailedResolveOnce() throws Exception {
        Application app = DataFixture.reset();
        // These three prefs point the sync worker at the Wi-Fi desktop by its service name.
        MyPreferencesMgr.setKeychainFileLocationEnum(app, KeychainLocationEnum.KEYCHAIN_WIFI);
        MyPreferencesMgr.setSyncEnabled(app, true);
        MyPreferencesMgr.setWiFServiceName(app, WiFiDesktop.SERVICE_NAME);
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        List<Intent> stops = new ArrayList<>();
        // Collects each sync-stopped broadcast, so the test can check that the failure is reported
        // only once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent);
            }
        }, new IntentFilter("_%BROADCAST_SYNC_STOPPED%_"));

        ActivityHelper.launchSyncPrimaryVault(app);
        // The worker's discovery starts asynchronously, so the test waits until the shadow holds a
        // listener.
        DataFixture.waitFor(() -> !discoveries(nsd).isEmpty());
        NsdManager.DiscoveryListener discovery = discoveries(nsd).get(0);
        NsdServiceInfo odd = DesktopHost.service(0);
        odd.setServiceName("bob@");
        discovery.onServiceFound(odd);
        NsdServiceInfo desktop = DesktopHost.service(0);
        discovery.onServiceFound(desktop);
        // The resolve request for the desktop is made inside onServiceFound, and the test fails it
        // through the listener the shadow kept.
        nsd.getResolveListeners(desktop).get(0).onResolveFailed(desktop, NsdManager.FAILURE_INTERNAL_ERROR);
        // Moves past the 10 s search window, so a second report at window close would show up in
        // the counts below.
        DataFixture.settle(11000);

        assertEquals(1, stops.size());
        assertEquals(1, ShadowToast.shownToastCount());
        // The search has been stopped, so no discovery listener remains for the service type.
        assertTrue(discoveries(nsd).isEmpty());
    }

    /** The searches running for the desktop's service type (the shadow gives null for none). */
    private static List<NsdManager.DiscoveryListener> discoveries(ShadowNsdManager nsd) {
        // orNone turns the shadow's null into an empty list, so callers can call isEmpty and
        // get(0) directly.
        return DesktopHost.orNone(nsd.getDiscoveryListeners(CommonConstants.WI_FI_SERVICE_TYPE));
    }

    /** Types text into the WiFi screen's field and presses its button, as the user answers each question. */
    private static void enter(WiFiSyncActivity wifi, String text) throws Exception {
        ((TextView) wifi.findViewById(R.id.remoteKeychainPwd)).setText(text);
        // This button either checks the secret or opens the vault, depending on which question the
        // screen is asking.
        wifi.findViewById(R.id.doSyncBtn).performClick();
        // Runs the click's posted work on the main looper before the caller starts waiting.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static RightFrag frag(MainActivity main) {
        // The list lives in the fragment held in R.id.mainView; onRefresh on it starts a sync.
        return (RightFrag) main.getSupportFragmentManager().findFragmentById(R.id.mainView);
    }

    /** The titles of the item rows of the main screen's shown list. */
    private static List<String> listedTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = ((ListView) frag(main).getView().findViewById(R.id.list_view)).getAdapter();
        // An adapter that is not yet set gives an empty list instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows whose adapter item is not a GenericItemBase are left out, so only item titles
            // are compared.
            if (adapter.getItem(i) instanceof GenericItemBase) {
                titles.add(((GenericItemBase) adapter.getItem(i)).getDisplayListStrLine1());
            }
        }
        return titles;
    }
}
