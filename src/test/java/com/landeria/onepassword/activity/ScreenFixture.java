package com.landeria.onepassword.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.control.AbstractNode;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What the screen tests share on top of the data layer's fixture (DataFixture: the fresh start, the
 * local vault, waiting for the app): items saved through the record manager, the item screen as the
 * lists open it, its field controls and list rows, the activities a screen started, and the texts a
 * field showed.
 */
public final class ScreenFixture {

    private ScreenFixture() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static RecordMgrOpv recordMgr() {
        return DbAdapter.getDbAdapter(context()).getRecordMgr();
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
        DataFixture.settle(300);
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

    /** The texts the rows of a list (laid out tall enough for all rows) show in their text view textId, in order. */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            texts.add(shown != null ? shown.getText().toString() : null);
        }
        return texts;
    }

    /** The row of a list whose text view textId shows text, as the user sees it to click it. */
    public static View rowWithText(RecyclerView list, int textId, String text) {
        List<String> texts = rowTexts(list, textId);
        int row = texts.indexOf(text);
        assertTrue("no row \"" + text + "\" in " + texts, row >= 0);
        return list.getChildAt(row);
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
}
