package com.landeria.onepassword.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.control.AbstractNode;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.TagHelper;
import com.landeria.onepassword.sync.SyncTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the screen tests share: a fresh start for the app's static state, the local vault and
 * items of the data layer's fixture (made through the app's own code), the activities a screen
 * started, the texts a field showed, and running the main looper with background tasks until a
 * condition holds.
 */
public final class ScreenFixture {

    public static final String MASTER_PWD = DataFixture.MASTER_PWD;

    private ScreenFixture() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The process starts afresh (the tests share one sandbox, and the app keeps its state in statics):
     * no open database, no key record, no cached items or accounts, no lock state, an empty tag path.
     */
    public static void freshProcess() throws Exception {
        SyncTestSupport.freshApp();
        DataFixture.reset();
        OnePassApp.setAppInSetup(false);
        LockMgr.clearFailedUnlockCount();
        LockMgr.setRequestAppLock(false);
        LockMgr.clearLockScreenDisplayed(LockMgr.LOCK_ACTIVITY | LockMgr.LOGIN_ACTIVITY | LockMgr.PIN_ACTIVITY);
        TagHelper.getInstance().cleanTagPath();
        TagHelper.getInstance().setTagSet(null);
        // screens of earlier tests are never destroyed: their receivers must not answer this test's broadcasts
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    public static RecordMgrOpv recordMgr() {
        return DbAdapter.getDbAdapter(context()).getRecordMgr();
    }

    /** The local (primary) vault, made and unlocked through the app's own code (see DataFixture). */
    public static void createLocalVault() throws Exception {
        DataFixture.unlockedPrimaryVault(context());
    }

    /** A new login with a website, saved through the record manager; returns it as stored. */
    public static GenericItem saveLogin(String title, String user, String pwd, String... tags) throws Exception {
        GenericItem item = DataFixture.newLogin(null, title, user, pwd, "https://" + title.toLowerCase() + ".example.com");
        if (tags.length > 0) {
            item.addTags(new HashSet<>(Arrays.asList(tags)), true);
        }
        return save(item);
    }

    /** Saves a new item through the record manager (see DataFixture); returns it as stored. */
    public static GenericItem save(GenericItem item) throws Exception {
        DataFixture.save(context(), item);
        return recordMgr().getItem(item.mUuId);
    }

    /** The item screen as the lists open an item (ActivityHelper.showItemInPortMode), after it settled. */
    public static ItemActivity viewItem(String itemUuid) throws Exception {
        return openItem(new Intent(context(), ItemActivity.class)
                .putExtra(CommonConstants.SHOW_ITEM_REQUEST, Enumerations.LaunchTypeEnum.VIEW)
                .putExtra(CommonConstants.SELECTED_ITEM_UUID, itemUuid));
    }

    public static ItemActivity openItem(Intent intent) throws Exception {
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        run(300);
        return activity;
    }

    /** The control node GenericItem built for the field with this key, as it shows on the item screen. */
    public static AbstractNode node(Activity activity, String key) {
        AbstractNode node = findNode(activity.getWindow().getDecorView(), key);
        assertNotNull("no field " + key, node);
        return node;
    }

    private static AbstractNode findNode(View view, String key) {
        if (view instanceof AbstractNode && ((AbstractNode) view).getItemProperty() != null
                && key.equals(((AbstractNode) view).getItemProperty().getKey())) {
            return (AbstractNode) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbstractNode node = findNode(((ViewGroup) view).getChildAt(i), key);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /** The row of a list (laid out tall enough for all rows) whose text view textId shows text, or null. */
    public static View rowWithText(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The intent as the system hands it to the other activity: parcelled, so its extras are copies
     * (Robolectric passes the same objects).
     */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The class names of the activities this one started, since last asked. */
    public static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            names.add(next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next));
        }
        return names;
    }

    /** Every text the field shows from now on (messages flash and clear again). */
    public static List<String> textsShown(TextView view) {
        final List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds or time is up. */
    public static boolean runUntil(Callable<Boolean> condition, long maxMsec) throws Exception {
        long end = System.currentTimeMillis() + maxMsec;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time of the app's clock, with background tasks running. */
    public static void run(long msec) throws Exception {
        for (long t = 0; t < msec; t += 100) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
