package com.landeria.onepassword.b5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.landeria.onepassword.activity.DocumentUploadActivity;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.backup.FolderDocumentsProvider;
import com.landeria.onepassword.control.DocumentNameNode;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import accountserver.AccountServer;

/**
 * Documents against the account server: a file picked on DocumentUploadActivity becomes a document item whose
 * encrypted file the upload after the sync posts (fileId, signing key) and the next sync references; with the
 * local copy removed, the item screen downloads it, decrypts it and hands it to a viewer; the v1 to v2 migration
 * gets a document's signing key back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final byte[] CONTENT = "Flight AB123, seat 14C".getBytes(StandardCharsets.UTF_8);
    private AccountServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AccountJobsFixture.start(0);
    }

    @After
    public void tearDown() throws Exception {
        AccountJobsFixture.stop(mServer);
        // FileProvider keeps the paths of this test's app folder in a static: the next test has other folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void documentUploadedThenDownloadedAndOpened() throws Exception {
        Context ctx = DataFixture.reset();
        Account account = AccountJobsFixture.signIn(ctx, mServer, "dora@example.com");
        VaultB5 vault = account.getVaults().get(0);
        // the device's free space (Robolectric's file system reports none)
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1000000, 500000, 500000);

        // the file the person picks in the system's picker
        File storage = Files.createTempDirectory("picked").toFile();
        Files.write(new File(storage, "ticket.txt").toPath(), CONTENT);
        Uri picked = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.install(storage), "ticket.txt");
        DocumentUploadActivity upload = Robolectric.buildActivity(DocumentUploadActivity.class,
                new Intent(ctx, DocumentUploadActivity.class).putExtra("VAULT_UUID", vault.mUuid)).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AccountJobsFixture.finished(upload);
        Intent shown = shadowOf(upload).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), shown.getComponent().getClassName());
        String itemUuid = shown.getStringExtra("SELECTED_ITEM_UUID");

        // the sync finds the file waiting, the upload posts it, the next sync sends the item referencing it
        DataFixture.waitFor(() -> {
            JSONObject item = mServer.store.vault(vault.mUuid).getJSONObject("items").optJSONObject(itemUuid);
            return item != null && item.has("fileReferences");
        });
        DataFixture.settle(0);
        JSONArray refs = mServer.store.vault(vault.mUuid).getJSONObject("items").getJSONObject(itemUuid).getJSONArray("fileReferences");
        String fileId = refs.getJSONObject(0).getString("fileId");
        assertNotNull(mServer.store.fileBytes(fileId));

        // no local copy (Settings: remove documents): opening it on the item screen downloads and decrypts it
        FileMgr.deleteDirectory(new File(B5Utils.getPathDocumentsDir(ctx)));
        ItemActivity item = ScreenFixture.openItem(new Intent(ctx, ItemActivity.class)
                .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("SELECTED_ITEM_UUID", itemUuid).putExtra("VAULT_UUID", vault.mUuid));
        // the document is listed under its file name
        assertEquals("ticket.txt", DbAdapter.getDbAdapter(ctx).getRecordMgrB5().getItem(itemUuid, vault).mTitle);
        DocumentNameNode row = find(item.getWindow().getDecorView(), DocumentNameNode.class);
        assertFalse(new File(B5Utils.getPathDocumentsDir(ctx)).exists());
        clickable(row).performClick();
        final Intent[] viewer = {null};
        DataFixture.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(item).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_VIEW.equals(next.intent.getAction())) {
                viewer[0] = next.intent;
            }
            return viewer[0] != null;
        });
        try (InputStream in = ctx.getContentResolver().openInputStream(viewer[0].getData())) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }

        // the document as a version before signed file references left it (no signing key): the next sync's
        // migration asks the server for the file's key and puts it back
        RecordMgrB5 records = DbAdapter.getDbAdapter(ctx).getRecordMgrB5();
        ItemB5 stored = records.queryItem(itemUuid, vault.mId);
        JSONObject details = new JSONObject(B5CryptoUtils.decryptItemEncrData(vault.getDecryptedVaultKeyBa(),
                new JSONObject(stored.mEncryptedDetails)));
        details.getJSONObject("documentAttributes").remove("signingKey");
        stored.mEncryptedDetails = B5CryptoUtils.encryptAes256Gcm(details.toString(), vault.getDecryptedVaultKeyBa(),
                vault.getVaultKey().getKeyId());
        records.updateItemAfterMigration(stored);
        String kid = mServer.store.files.getJSONObject(fileId).getJSONObject("signingKey").getString("kid");
        AccountJobsFixture.syncUntil(ctx, () -> {
            JSONObject now = new JSONObject(B5CryptoUtils.decryptItemEncrData(vault.getDecryptedVaultKeyBa(),
                    new JSONObject(records.queryItem(itemUuid, vault.mId).mEncryptedDetails)));
            JSONObject key = now.getJSONObject("documentAttributes").optJSONObject("signingKey");
            return key != null && kid.equals(key.getString("kid"));
        });
    }

    /**
     * An empty document (its encrypted file holds the tag alone) opens as an empty file, also where an older,
     * longer copy of it is still on disk.
     */
    @Test
    public void emptyDocumentDecryptsOverAnOlderCopy() throws Exception {
        Context ctx = DataFixture.reset();
        byte[] key = B5TestKeys.randomBytes(32);
        byte[] iv = B5TestKeys.randomBytes(12);
        File dir = new File(B5Utils.getPathDocumentsDir(ctx), "empty");
        assertTrue(dir.mkdirs());
        B5CryptoUtils.istreamToEncrFile(new ByteArrayInputStream(new byte[0]), key, iv, dir.getPath(), null);
        File decrypted = new File(dir, "notes.txt");
        Files.write(decrypted.toPath(), CONTENT);

        B5CryptoUtils.encrFileToDecrFile(key, iv, new File(dir, "file.1Pencr").getPath(), decrypted.getPath(), 0, null);
        assertEquals(0, decrypted.length());
    }

    /** The part of the row that takes the click (the one with a click listener). */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
