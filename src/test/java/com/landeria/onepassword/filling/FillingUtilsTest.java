/*
 * Calls copyTotpToClipboardIfNeeded on a login that holds a one-time password property, first
 * before the auto-copy setting is turned on, when neither the clipboard nor the notifications may
 * change, then with the setting on. With the setting on, the clipboard must hold the code for a
 * moment between the two clock readings, and a notice must be posted with the TOTP id, its channel
 * and the copied text. Once the main looper has run 30 seconds ahead, the notice must be gone.
 */
package com.landeria.onepassword.filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;

import com.landeria.onepassword.R;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The one-time password of a filled login goes to the clipboard when the filling settings ask for it. */
@RunWith(RobolectricTestRunner.class)
public class FillingUtilsTest {
    /**
     * The whole otpauth URI is both the property value and the argument generateTotp takes.
     */
    private static final String TOTP_SECRET = "otpauth://totp/Shop:ann?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private Context mContext;
    private ClipboardManager mClipboard;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh state, and both system services come from the context that
        // reset returns.
        mContext = DataFixture.reset();
        mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theOneTimePasswordIsCopiedWithANoticeThatGoesAfter30sOnlyWhenTheSettingIsOn() throws Exception {
        GenericItem login = DataFixture.newLogin(null, "Shop", "ann", "s3cret-shop", null);
        // The property is added with the TOTP type, the type the copy looks for.
        login.getPropertiesList().add(new ItemProperty("TOTP_1", "one-time password", TOTP_SECRET,
                Enumerations.ItemPropertyTypeEnum.TOTP));

        FillingUtils.copyTotpToClipboardIfNeeded(mContext, login);
        assertNull(mClipboard.getPrimaryClip());
        assertEquals(0, shadowOf(mNotifications).size());

        MyPreferencesMgr.setAutoCopyTotpAfterFilling(mContext, true);
        // The clock is read in seconds since the epoch, the unit generateTotp takes. If a 30 s
        // period boundary falls between before and after, either code is accepted.
        long before = System.currentTimeMillis() / 1000;
        FillingUtils.copyTotpToClipboardIfNeeded(mContext, login);
        long after = System.currentTimeMillis() / 1000;
        String copied = mClipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // the code of the moment it was copied (the 30 s period may turn meanwhile)
        String then = XplatformUtils.INSTANCE.generateTotp(TOTP_SECRET, before).getOneTimePassword();
        String now = XplatformUtils.INSTANCE.generateTotp(TOTP_SECRET, after).getOneTimePassword();
        assertTrue(copied + " is neither " + then + " nor " + now, copied.equals(then) || copied.equals(now));
        // The notice is looked up by its fixed id, so the check at the end can find it again.
        Notification notice = shadowOf(mNotifications).getNotification(CommonConstants.NOTIFICATION_ID_TOTP);
        assertEquals(mContext.getString(R.string.totp_notification_channel_id), notice.getChannelId());
        assertEquals(mContext.getString(R.string.totp_notification_copied_to_clipboard),
                shadowOf(notice).getContentText().toString());

        // This moves the main looper's clock 30 s ahead and runs the tasks that come due,
        // including the removal of the notice.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(mNotifications).getNotification(CommonConstants.NOTIFICATION_ID_TOTP));
    }
}
