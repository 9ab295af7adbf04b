/*
 * Robolectric tests that open ItemActivity on a stored login and drive it as a user would: menu
 * clicks, key shortcuts, taps on views, a confirm dialog, a started tag screen and a recreated
 * activity. They then read the outcome back through the record manager. Every test starts from
 * setUp, which resets the fixture, unlocks the primary vault and saves Alpha. Background work is
 * awaited with DataFixture.waitFor when a stored result can be polled, or with a fixed
 * DataFixture.settle pause when only the screen changes.
 */
package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.addfield.AddFieldFrag;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.control.CustomSectionControl;
import com.landeria.onepassword.enums.Enumerations.LaunchTypeEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.support.CommonConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

/**
 * The item screen over a login of the local vault: its fields, editing and saving, the item menu's
 * favourite, archive and delete, and the tag screen, each checked in the record manager (adding an
 * item: MainActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

    /**
     * Saved fresh in setUp before each test; its mUuId is how tests open the item and read it
     * back.
     */
    private GenericItem mAlpha;

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
        mAlpha = ScreenFixture.saveLogin("Alpha", "alice", "pw-alpha");
    }

    /**
     * Reads the item from the record manager rather than the screen, so assertions see what was
     * saved; the item gets fillProperties with the app context before callers read its values, and
     * an unknown uuid yields null here.
     */
    private static GenericItem stored(String uuid) throws Exception {
        GenericItem item = ScreenFixture.recordMgr().getItem(uuid);
        return item != null ? item.fillProperties(ScreenFixture.context()) : null;
    }

    /**
     * Archive and delete both ask through a dialog, so this clicks the positive button of the
     * latest one, failing at once if none appeared. It then pauses 500 ms so the confirmed action
     * can finish before storage is checked.
     */
    private static void confirmDialog() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataFixture.settle(500);
    }

    @Test
    public void viewShowsTheItemsFields() throws Exception {
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);

        assertEquals("Alpha", ((EditText) activity.findViewById(R.id.itemTitle)).getText().toString());
        // Fields on screen are looked up by the same keys that getPropertyValueForKey uses on the
        // stored item.
        assertEquals("alice", ScreenFixture.node(activity, "username").getText());
        assertEquals("pw-alpha", ScreenFixture.node(activity, "password").getText());
    }

    /** Edit from the menu, change a field, save: SaveItemTask stores it and the screen returns to view mode. */
    @Test
    public void editedFieldIsSaved() throws Exception {
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);
        // The menu switches this same activity into edit mode, so the existing reference is
        // checked rather than a newly started screen.
        assertEquals(LaunchTypeEnum.EDIT, activity.getLaunchType());

        ScreenFixture.node(activity, "username").setText("alice@example.com");
        // Save is a button in the action bar's custom view rather than a menu entry, so it is
        // clicked directly.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();

        // The condition is the stored value rather than a delay, because saving finishes later
        // than the click; the settle after it gives the screen time to return to view mode.
        DataFixture.waitFor(() -> "alice@example.com".equals(
                stored(mAlpha.mUuId).getPropertyValueForKey("username")));
        DataFixture.settle(500);
        assertEquals(LaunchTypeEnum.VIEW, activity.getLaunchType());
        // The password was not edited, so this shows the save kept the untouched fields as well as
        // the changed one.
        assertEquals("pw-alpha", stored(mAlpha.mUuId).getPropertyValueForKey("password"));
    }

    /** Ctrl+E edits the item and Ctrl+S saves it, as the menu and the save button do. */
    @Test
    public void keyboardShortcutsEditAndSave() throws Exception {
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);
        // Only a down event is sent, with META_CTRL_ON as its meta state; the zero times and zero
        // repeat count are all the shortcut dispatch needs.
        activity.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E, 0, KeyEvent.META_CTRL_ON));
        DataFixture.settle(300);
        assertEquals(LaunchTypeEnum.EDIT, activity.getLaunchType());

        ScreenFixture.node(activity, "username").setText("al");
        activity.dispatchKeyShortcutEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON));
        DataFixture.waitFor(() -> "al".equals(stored(mAlpha.mUuId).getPropertyValueForKey("username")));
    }

    /** The item menu: favourite toggles the stored flag, archive moves the item to the archive, delete removes it. */
    @Test
    public void itemMenuFavouritesArchivesAndDeletes() throws Exception {
        // A second login is needed because Alpha is archived first and the screen closes, so
        // delete runs on Beta.
        GenericItem beta = ScreenFixture.saveLogin("Beta", "bob", "pw-beta");
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);

        shadowOf(activity).clickMenuItem(R.id.menu_favorite);
        DataFixture.settle(300);
        assertTrue(stored(mAlpha.mUuId).isFavorite());

        shadowOf(activity).clickMenuItem(R.id.menu_archive);
        confirmDialog();
        // A positive mIsTrashed marks the archived item; getItemInclDeleted is used so it can
        // still be read back.
        assertTrue(ScreenFixture.recordMgr().getItemInclDeleted(mAlpha.mUuId).mIsTrashed > 0);
        assertTrue(activity.isFinishing());

        activity = ScreenFixture.viewItem(beta.mUuId);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        confirmDialog();
        GenericItemBase deleted = ScreenFixture.recordMgr().getItemInclDeleted(beta.mUuId);
        // Either result counts as deleted: no record at all, or one kept as a tombstone.
        assertTrue(deleted == null || deleted.isTombstoned());
        assertTrue(activity.isFinishing());
    }

    /** The tag screen lists the vault's tags; the tag picked there is saved with the item. */
    @Test
    public void tagPickedInTheTagScreenIsSaved() throws Exception {
        // Beta carries the tag work so the vault has a tag for the tag screen to list; Alpha has
        // none.
        ScreenFixture.saveLogin("Beta", "bob", "pw-beta", "work");
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);

        ScreenFixture.node(activity, "tags").findViewById(R.id.addTagView).performClick();
        ShadowActivity.IntentForResult tagScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TagAddActivity.class.getName(), tagScreen.intent.getComponent().getClassName());
        // Robolectric only records the started activity, so TagAddActivity is built by hand from
        // the captured intent after it passes through ScreenFixture.delivered.
        TagAddActivity tags = Robolectric.buildActivity(TagAddActivity.class,
                ScreenFixture.delivered(tagScreen.intent)).setup().get();
        RecyclerView list = tags.findViewById(R.id.list);
        DataFixture.waitFor(() -> list.getAdapter() != null);
        ScreenFixture.rowWithText(list, R.id.content, "work").performClick();
        // Going back ends the tag screen and sets the result code and intent read below.
        tags.onBackPressed();

        // The result is handed back with the original request intent, so ItemActivity handles it
        // as the answer to its own request before the save.
        shadowOf(activity).receiveResult(tagScreen.intent, shadowOf(tags).getResultCode(),
                ScreenFixture.delivered(shadowOf(tags).getResultIntent()));
        activity.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();
        DataFixture.waitFor(() -> {
            // Tags are read without fillProperties; a null set counts as not yet saved and the
            // wait goes on.
            Set<String> saved = ScreenFixture.recordMgr().getItem(mAlpha.mUuId).getTags();
            return saved != null && saved.contains("work");
        });
    }

    /** The screen turns while the add-field sheet of the edited item is open: the screen comes back. */
    @Test
    public void screenTurnsWithTheAddFieldSheetOpen() throws Exception {
        // Built through a controller rather than viewItem so the same activity can be recreated
        // later; the extras open Alpha in view mode.
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class,
                new Intent(ScreenFixture.context(), ItemActivity.class)
                        .putExtra(CommonConstants.SHOW_ITEM_REQUEST, LaunchTypeEnum.VIEW)
                        .putExtra(CommonConstants.SELECTED_ITEM_UUID, mAlpha.mUuId)).setup();
        DataFixture.settle(300);
        ItemActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DataFixture.settle(300);

        // the first tap on "Add more" adds a section, the second opens the sheet for it
        View addMore = find(activity.getWindow().getDecorView(), CustomSectionControl.class).findViewById(R.id.addContentPanel);
        addMore.performClick();
        addMore.performClick();
        DataFixture.settle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AddFieldFrag.TAG));

        // recreate destroys and rebuilds the activity as a configuration change does;
        // controller.get() then returns the new instance, whose title view must exist.
        controller.recreate();
        DataFixture.settle(300);
        assertNotNull(controller.get().findViewById(R.id.itemTitle));
    }

    /** Copy and Move show on the item screen once an account's vault is on the device beside the local vault. */
    @Test
    public void copyAndMoveShowBesideAnAccountVault() throws Exception {
        // An unlocked account adds a second vault beside the local one, the case in which the test
        // expects copy and move to show.
        AccountsCollection.addAcct(DataFixture.newUnlockedAccount(ScreenFixture.context()));
        ItemActivity activity = ScreenFixture.viewItem(mAlpha.mUuId);

        // The item menu is read from the toolbar of this screen.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_copyItem).isVisible());
        assertTrue(menu.findItem(R.id.menu_moveItem).isVisible());
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, the
     * starting view included. A view that is not a ViewGroup ends the loop at once, and null means
     * no match anywhere below.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
