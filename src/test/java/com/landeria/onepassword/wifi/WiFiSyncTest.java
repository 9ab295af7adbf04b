package com.landeria.onepassword.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.sync.SyncTestSupport;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WiFi sync with a desktop: the sync worker finds the desktop's service over NSD (the network is played here),
 * SyncTaskWiFi talks to it through WebSocketClientSync, the user gives the vault's master password when
 * asked, and the desktop's item comes in. The desktop is a small websocket server on localhost that speaks
 * the sync protocol (auth, handshake, beginsync, sync, endsync; all but auth opdata01 under the WiFi secret).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSyncTest {

    static final String SECRET = "SEKR ETCO DE42";
    static final String DESK_PWD = "Desk top pwd 5";
    static final String SERVICE = "Alice@Office Mac";
    static final String ITEM_UUID = "C0D1E2F3A4B5C6D7E8F9A0B1C2D3E4F5";

    private final AsyncServer mServerThread = new AsyncServer("desktop");
    private final AsyncHttpServer mServer = new AsyncHttpServer();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    @After
    public void stopDesktop() {
        mServer.stop();
        mServerThread.stop();
    }

    @Test
    public void desktopItemComesInOverWiFi() throws Exception {
        final Application app = DataFixture.reset();
        MyPreferencesMgr.setKeychainFileLocationEnum(app, KeychainLocationEnum.KEYCHAIN_WIFI);
        MyPreferencesMgr.setWiFServiceName(app, SERVICE);
        MyPreferencesMgr.setWiFiSecret(app, SECRET);
        MyPreferencesMgr.setSyncEnabled(app, true);
        int port = startDesktop();
        SyncTestSupport.answerPasswordQuestions(app, DESK_PWD);

        SyncResult result = SyncTestSupport.awaitSync(app, () -> {
            ActivityHelper.launchSyncPrimaryVault(app);
            announceDesktop(app, port);
        });

        assertEquals(result.getFinalMsg(), SyncStatusEnum.SUCCESS, result.getSyncStatus());
        assertEquals("Bank", DbAdapter.getDbAdapter(app).getRecordMgr().getItem(ITEM_UUID).mTitle);
        assertTrue(mRequests.toString(), mRequests.contains("endsync"));
        // the worker's NSD search (ResolvingTask) waits out its 10 s window; let it end inside this test
        DataFixture.settle(0);
    }

    /** The network: the desktop's service shows up in the worker's NSD search and resolves to localhost. */
    private static void announceDesktop(Context app, int port) {
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(SERVICE);
        found.setServiceType(CommonConstants.WI_FI_SERVICE_TYPE);
        try {
            DataFixture.waitFor(() -> {
                for (NsdManager.DiscoveryListener listener : orEmpty(nsd.getDiscoveryListeners(CommonConstants.WI_FI_SERVICE_TYPE))) {
                    listener.onServiceFound(found);
                }
                return !orEmpty(nsd.getResolveListeners(found)).isEmpty();
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(SERVICE);
        resolved.setServiceType(CommonConstants.WI_FI_SERVICE_TYPE);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        for (NsdManager.ResolveListener listener : orEmpty(nsd.getResolveListeners(found))) {
            listener.onServiceResolved(resolved);
        }
    }

    private static <T> List<T> orEmpty(List<T> listeners) {
        return listeners != null ? listeners : java.util.Collections.emptyList();
    }

    /** The desktop's WiFi sync service: one vault with one item; returns its port. */
    private int startDesktop() throws Exception {
        final byte[] key = EncryptionUtils.deriveKey(CommonConstants.WIFI_SYNC_KDF_SALT, SECRET.replace(" ", ""), 1000, CommonConstants.UTF_8);
        byte[] salt = EncryptionUtils.generateRandomBytes(16);
        long now = System.currentTimeMillis() / 1000;
        final JSONObject profile = new JSONObject().put("uuid", "D35C0B7A5E6F4A1B9C8D7E6F5A4B3C2D").put("profileName", "default")
                .put("salt", Base64.encodeBase64String(salt)).put("iterations", 1000).put("createdAt", now).put("updatedAt", now)
                .put("passwordHint", "desk")
                .put("masterKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(EncryptionUtils.generateRandomBytes(256), salt, DESK_PWD, 1000)))
                .put("overviewKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(EncryptionUtils.generateRandomBytes(64), salt, DESK_PWD, 1000)));
        ExternalProfile keys = new ExternalProfile(profile);
        keys.decryptKeys(DESK_PWD);
        final JSONObject item = SyncTestSupport.desktopItem(keys, ITEM_UUID, "Bank");

        mServer.websocket("/", (webSocket, request) -> webSocket.setStringCallback(message -> {
            try {
                JSONObject reply = new JSONObject().put("session", "S1").put("timestamp", System.currentTimeMillis() / 1000);
                String name;
                if ("auth".equals(message)) {
                    name = "auth";
                    reply.put("request", "auth").put("version", 1).put("capabilities", new JSONArray());
                } else {
                    JSONObject req = new JSONObject(EncryptionUtils.decryptReply(message, key));
                    name = req.getString("request");
                    reply.put("request", name).put("profile_uuid", profile.getString("uuid"));
                    if (name.equals("handshake")) {
                        reply.put("profile", profile);
                    } else if (name.equals("beginsync")) {
                        reply.put("item_timestamps", new JSONArray().put(new JSONArray().put(ITEM_UUID).put(item.getLong("updated")).put(item.getLong("tx"))))
                                .put("folder_timestamps", new JSONArray());
                    } else if (req.has("req_items")) {
                        name = "req_items";
                        reply.put("items", new JSONArray().put(item));
                    } else if (req.has("items")) {
                        name = "items";
                        reply.put("updated_items", new JSONObject());
                    }
                }
                mRequests.add(name);
                webSocket.send(EncryptionUtils.encryptRequest(reply.toString(), key));
            } catch (Exception e) {
                webSocket.send("ERROR " + e);
            }
        }));
        AsyncServerSocket socket = mServer.listen(mServerThread, 0);
        return socket.getLocalPort();
    }
}
