package com.landeria.onepassword.b5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.activity.QRDisplayActivity;
import com.landeria.onepassword.activity.QRScanActivity;
import com.landeria.onepassword.activity.SubscriptionActivity;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.BillingConstants;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import accountserver.AccountServer;

/**
 * The account screen (B5AccountActivity, viewing a signed-in account) against the account server: the Play Store
 * subscription registered from the subscription screen and read back; the account's QR code shown and scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    private AccountServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AccountJobsFixture.start(0);
    }

    @After
    public void tearDown() throws Exception {
        AccountJobsFixture.stop(mServer);
    }

    /**
     * A trial account offers "Subscribe"; the Play purchase (made paid here by the test: the store stand-in sells
     * nothing) is registered with the server; once the server bills the account as active, the screen reads the
     * subscription back and offers to manage it.
     */
    @Test
    public void subscriptionRegisteredAndReadBack() throws Exception {
        Context ctx = DataFixture.reset();
        Account account = AccountJobsFixture.signIn(ctx, mServer, "sue@example.com");
        B5AccountActivity screen = view(ctx, account);
        assertEquals(ctx.getString(R.string.subscribe_btn), ((TextView) screen.findViewById(R.id.subscribeBtnText)).getText().toString());
        screen.findViewById(R.id.subscribeBtn).performClick();
        Intent toSubscribe = shadowOf(screen).getNextStartedActivity();
        SubscriptionActivity subscribe = Robolectric.buildActivity(SubscriptionActivity.class, toSubscribe).setup().get();

        String sku = BillingConstants.getMonthlySku(true);
        Purchase bought = new Purchase(new JSONObject().put("orderId", "GPA.1234").put("productId", sku)
                .put("purchaseToken", "token-1").put("purchaseState", 1).put("acknowledged", false).put("autoRenewing", true)
                .toString(), "signature");
        subscribe.onPurchasesUpdated(0, Collections.singletonList(bought));
        // an earlier purchase not yet registered: the screen offers to register it
        DataFixture.waitFor(() -> AccountJobsFixture.shown() != null
                && AccountJobsFixture.shown().contains(ctx.getString(R.string.subscription_already_started_title)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DataFixture.settle(0);
        AccountJobsFixture.finished(subscribe);
        JSONObject kept = mServer.store.account(account.mEmail).getJSONObject("subscription");
        assertEquals(sku, kept.getString("subscriptionUID"));
        assertEquals("token-1", kept.getString("token"));

        mServer.store.account(account.mEmail).put("billingStatus", "A");
        AccountJobsFixture.syncUntil(ctx, () -> AccountsCollection.getAccount(account.mUuid).getAccountBilling().getBillingStatus() == Enumerations.BillingStatusEnum.ACTIVE);
        B5AccountActivity paid = view(ctx, account);
        DataFixture.waitFor(() -> paid.findViewById(R.id.subscribeBtn).getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.manage_subscription_btn), ((TextView) paid.findViewById(R.id.subscribeBtnText)).getText().toString());
        assertTrue(mServer.store.account(account.mEmail).has("subscription"));
    }

    /**
     * The account's QR code shown on its account screen, and scanned on a new device's add-account screen: the
     * form is filled from it and the account signs in there with its password.
     */
    @Test
    public void accountQrCodeShownThenScannedToSignIn() throws Exception {
        Context ctx = DataFixture.reset();
        Account account = AccountJobsFixture.signIn(ctx, mServer, "quinn@example.com");
        B5AccountActivity screen = view(ctx, account);
        screen.findViewById(R.id.accountQRCodeBtn).performClick();
        QRDisplayActivity shown = Robolectric.buildActivity(QRDisplayActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.qr_view)).getDrawable()).getBitmap();
        // the camera's part: the code read off the screen
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(),
                qr.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        // a new device: its add-account screen scans the code
        AccountJobsFixture.stopApp(ctx);
        ctx = DataFixture.reset();
        MyPreferencesMgr.setB5OnlyMode(ctx);
        B5AccountActivity add = Robolectric.buildActivity(B5AccountActivity.class, new Intent(ctx, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.ADD)).setup().get();
        add.findViewById(R.id.scanQrCodeBtn).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, QRScanActivity.RESULT_CODE_QR_CODE_FOUND,
                new Intent().putExtra(QRScanActivity.BARCODE_DISPLAY_VALUE, scanned));
        assertEquals(account.mEmail, AccountJobsFixture.field(add, 1).getText().toString());
        assertEquals(account.getAccountKey().getKeyFull(), AccountJobsFixture.field(add, 2).getText().toString());
        AccountJobsFixture.field(add, 3).setText(AccountJobsFixture.PASSWORD);
        DataFixture.settle(1000);
        add.findViewById(R.id.accountSaveBtn).performClick();
        AccountJobsFixture.finished(add);
        AccountJobsFixture.syncsDone(ctx);
        assertEquals(account.mEmail, AccountsCollection.getAccount(account.mUuid).mEmail);
    }

    /** The account screen as the settings open it for a signed-in account. */
    static B5AccountActivity view(Context ctx, Account account) throws Exception {
        B5AccountActivity screen = Robolectric.buildActivity(B5AccountActivity.class, new Intent(ctx, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("_%TOKEN_ACCOUNT_UUID%_", account.mUuid)).setup().get();
        DataFixture.settle(1000);
        return screen;
    }
}
