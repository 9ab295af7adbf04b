/*
 * Drives the main screen under Robolectric over an unlocked local vault that holds two logins
 * saved before the activity is built: Alpha, tagged work and marked favourite, and Beta. Helpers
 * find the fragment in the mainView container and read its list adapter's rows. They click or
 * long-press a row by building its view and calling the list's own listeners. The tests move
 * through categories, item lists, favourites, search, tags and the archive, check the intents the
 * screen starts, and hand results back with receiveResult, waiting on DataFixture between steps.
 */
package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.landeria.onepassword.R;
import com.landeria.onepassword.choosecategory.ChooseCategoryFrag;
import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The main screen's lists over a local vault whose items were saved through the record manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt in the archive test, so helpers always read the current activity through mMain.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * Kept to match rows by mUuId rather than by title.
     */
    private GenericItem mAlpha;
    private GenericItem mBeta;

    /**
     * The data must exist before setup(), so the first categories list already counts both logins
     * and the favourite.
     */
    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
        mAlpha = ScreenFixture.saveLogin("Alpha", "alice", "pw-alpha", "work");
        mBeta = ScreenFixture.saveLogin("Beta", "bob", "pw-beta");
        // Only Alpha is a favourite and only Alpha has a tag, which fixes the single-title
        // favourites and tags expectations below.
        ScreenFixture.recordMgr().saveFavorite(mAlpha);
        // as the login screen starts it once the vault is unlocked
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent(ScreenFixture.context(), MainActivity.class)).setup();
        mMain = mController.get();
        DataFixture.settle(500);
    }

    private RightFrag shownFrag() {
        Fragment frag = mMain.getSupportFragmentManager().findFragmentById(R.id.mainView);
        // Fails with the actual fragment's text when the pane holds something else, such as the
        // item frame.
        assertTrue(String.valueOf(frag), frag instanceof RightFrag);
        return (RightFrag) frag;
    }

    /** The rows the shown list holds (the list's own adapter, header rows included). */
    private List<Object> rows() {
        ListView list = shownFrag().getListView();
        ListAdapter adapter = list.getAdapter();
        List<Object> rows = new ArrayList<>();
        // With no adapter yet the result is empty, so a waiting caller keeps polling instead of
        // throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** The titles of the item rows of the shown list. */
    private List<String> itemTitles() {
        List<String> titles = new ArrayList<>();
        for (Object row : rows()) {
            // Header rows are skipped; only item rows count as titles.
            if (row instanceof GenericItemBase) {
                titles.add(((GenericItemBase) row).getDisplayListStrLine1());
            }
        }
        return titles;
    }

    /** Waits until the main pane shows a list of this kind with these item titles (lists load in the background). */
    private void assertShows(Class<? extends RightFrag> kind, List<String> titles) throws Exception {
        DataFixture.waitFor(() -> kind.isInstance(shownFrag()) && itemTitles().equals(titles));
        // Checked again after the wait so that a mismatch reports the actual fragment and titles.
        assertTrue(String.valueOf(shownFrag()), kind.isInstance(shownFrag()));
        assertEquals(titles, itemTitles());
    }

    private void clickRow(Object wanted) throws Exception {
        ListView list = shownFrag().getListView();
        // indexOf uses equals, so a Category or item taken from an earlier rows() call still finds
        // its position.
        int pos = rows().indexOf(wanted);
        assertTrue(wanted + " not in " + rows(), pos >= 0);
        // No recycled view is passed, so the adapter inflates a fresh row, which performItemClick
        // hands to the click listener as a tap would.
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        DataFixture.settle(500);
    }

    /** The Logins row of the categories list. */
    private Category loginsCategory() {
        for (Object row : rows()) {
            // Matched on the plural resource id, not the shown text.
            if (row instanceof Category && ((Category) row).getCategoryNameResId() == R.plurals.WebForm) {
                return (Category) row;
            }
        }
        // Throwing rather than returning null makes the failure list the rows that were there.
        throw new AssertionError("no Logins in " + rows());
    }

    private void selectBottomNav(NavMenuFrag.NavMenuItem item) throws Exception {
        BottomNavigationView nav = mMain.findViewById(R.id.bottom_navigation);
        // Relies on the bottom navigation's item ids running from 1 in the enum's order, so the
        // first constant selects id 1.
        nav.setSelectedItemId(item.ordinal() + 1);
        DataFixture.settle(500);
    }

    /** Categories count the vault's logins; the category lists them; a row opens the item screen. */
    @Test
    public void categoryListsItemsAndOpensOne() throws Exception {
        assertTrue(shownFrag() instanceof CategoriesFrag);
        Category logins = loginsCategory();
        // 2 counts Alpha and Beta, both logins.
        assertEquals(2, logins.getNoOfItems());

        clickRow(logins);
        assertShows(ItemListFrag.class, List.of("Alpha", "Beta"));

        for (Object row : rows()) {
            // Beta is matched by uuid, so the click opens Beta and not the first row.
            if (row instanceof GenericItemBase && mBeta.mUuId.equals(((GenericItemBase) row).mUuId)) {
                clickRow(row);
            }
        }
        // The row click starts the item screen in VIEW mode carrying Beta's uuid.
        Intent open = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Enumerations.LaunchTypeEnum.VIEW, open.getSerializableExtra(CommonConstants.SHOW_ITEM_REQUEST));
        assertEquals(mBeta.mUuId, open.getStringExtra(CommonConstants.SELECTED_ITEM_UUID));
    }

    /** On a tablet the list shows its item beside it; when a sync changed the item, the refresh shows the change. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void detailPaneShowsTheItemAsASyncChangedIt() throws Exception {
        // The wide landscape qualifier gives a layout with an itemFrag pane beside the list.
        clickRow(loginsCategory());
        DataFixture.waitFor(() -> mMain.getSupportFragmentManager().findFragmentById(R.id.itemFrag) instanceof ItemFrag);
        DataFixture.settle(500);
        // The pane shows Alpha's username, alice, after the Logins list opens.
        assertEquals("alice", ScreenFixture.node(mMain, "username").getText());

        // The stored copy is changed and saved directly, not through the screen, so the pane still
        // shows alice until the refresh.
        GenericItem changed = ScreenFixture.recordMgr().getItem(mAlpha.mUuId).fillProperties(mMain);
        changed.getPropertyForKey("username").setValue("alice2");
        DataFixture.save(mMain, changed);
        // as the sync service does when it is done
        LocalBroadcastManager.getInstance(mMain).sendBroadcast(new Intent(CommonConstants.BROADCAST_REFRESH_VIEW));
        DataFixture.settle(500);
        assertEquals("alice2", ScreenFixture.node(mMain, "username").getText());
    }

    /** Favourites list only the favourite item. */
    @Test
    public void favouritesListTheFavourite() throws Exception {
        selectBottomNav(NavMenuFrag.NavMenuItem.FAVORITES);

        assertShows(FavoritesFrag.class, List.of("Alpha"));
    }

    /** Search lists the vault's items and narrows them to the query, on the title or the username. */
    @Test
    public void searchFindsItemsByTitleOrUsername() throws Exception {
        // The search menu item replaces the pane with a SearchFrag that first lists every item.
        shadowOf(mMain).clickMenuItem(R.id.menu_launch_search);
        assertShows(SearchFrag.class, List.of("Alpha", "Beta"));

        ((SearchFrag) shownFrag()).showQueryResults("bet", null);
        // "bet" is in Beta's title only.
        assertEquals(List.of("Beta"), itemTitles());
        ((SearchFrag) shownFrag()).showQueryResults("ALI", null);
        // "ALI" is in neither title ("alpha" lacks it), but matches Alpha's username alice
        // ignoring case, so the search covers usernames too.
        assertEquals(List.of("Alpha"), itemTitles());
    }

    /** Tags list the items' tags; a tag lists its items; renaming it there (TagRenameActivity) renames it on them. */
    @Test
    public void tagsListTheirItemsAndARenameRenamesItOnThem() throws Exception {
        selectBottomNav(NavMenuFrag.NavMenuItem.TAGS);
        // Waits for rows because the tags list can show before its rows load.
        DataFixture.waitFor(() -> shownFrag() instanceof TagsFrag && !rows().isEmpty());
        List<Object> tags = rows();
        // One tag, since only Alpha was saved with one.
        assertEquals(1, tags.size());
        assertEquals("work", ((TagNode) tags.get(0)).getTag());
        clickRow(tags.get(0));
        assertShows(ItemListFrag.class, List.of("Alpha"));

        // The rename screen is started for a result, which the test must deliver back itself.
        shadowOf(mMain).clickMenuItem(R.id.menu_edit_tag);
        ShadowActivity.IntentForResult rename = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(TagRenameActivity.class.getName(), rename.intent.getComponent().getClassName());
        // The intent is parcelled first, so the rename screen gets copies of its extras as on a
        // device.
        TagRenameActivity renameScreen = Robolectric.buildActivity(TagRenameActivity.class,
                ScreenFixture.delivered(rename.intent)).setup().get();
        assertEquals("work", ((EditText) renameScreen.findViewById(R.id.tag_name_edit)).getText().toString());
        ((EditText) renameScreen.findViewById(R.id.tag_name_edit)).setText(" office ");
        renameScreen.findViewById(R.id.OkBtn).performClick();
        // OK finishes the rename screen once it has set its result.
        assertTrue(renameScreen.isFinishing());

        // The result goes back to the main screen, which applies the rename to the tagged items.
        shadowOf(mMain).receiveResult(rename.intent, shadowOf(renameScreen).getResultCode(),
                ScreenFixture.delivered(shadowOf(renameScreen).getResultIntent()));
        DataFixture.waitFor(() -> {
            GenericItem stored = ScreenFixture.recordMgr().getItem(mAlpha.mUuId);
            return stored.getTags() != null && stored.getTags().contains("office");
        });
        // The stored tags hold only "office": the spaces of " office " are trimmed and "work" is
        // gone.
        assertEquals(Set.of("office"), ScreenFixture.recordMgr().getItem(mAlpha.mUuId).getTags());
    }

    /** The add button of a category's list adds an item of that category, which the list then shows. */
    @Test
    public void addButtonOfACategoryAddsItsKindOfItem() throws Exception {
        clickRow(loginsCategory());
        assertShows(ItemListFrag.class, List.of("Alpha", "Beta"));

        // In a category's list the add button starts the item screen for a result, with no
        // category choice.
        mMain.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult add = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(ItemActivity.class.getName(), add.intent.getComponent().getClassName());
        ItemActivity addScreen = ScreenFixture.openItem(ScreenFixture.delivered(add.intent));
        ((EditText) addScreen.findViewById(R.id.itemTitle)).setText("Gamma");
        ScreenFixture.node(addScreen, "username").setText("gina");
        ScreenFixture.node(addScreen, "password").setText("pw-gamma");
        // Save is a view in the action bar's custom view, not a menu item.
        addScreen.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item).performClick();
        // The item screen puts the new item's uuid into its own intent, which the test takes as
        // the sign that saving finished.
        DataFixture.waitFor(() -> addScreen.getIntent().hasExtra(CommonConstants.SELECTED_ITEM_UUID));

        String addedUuid = addScreen.getIntent().getStringExtra(CommonConstants.SELECTED_ITEM_UUID);
        GenericItem added = ScreenFixture.recordMgr().getItem(addedUuid).fillProperties(ScreenFixture.context());
        // The new item is a login because the list it was added from is the Logins category.
        assertTrue(added.isWebForm());
        assertEquals("gina", added.getPropertyValueForKey("username"));
        addScreen.finish();
        DataFixture.settle(300);
        // Handing back the result with no data makes the list reload, now with Gamma after Beta.
        shadowOf(mMain).receiveResult(add.intent, shadowOf(addScreen).getResultCode(), null);
        assertShows(ItemListFrag.class, List.of("Alpha", "Beta", "Gamma"));
    }

    /** The add button over the categories asks for the kind first; choosing Login opens an empty login to fill in. */
    @Test
    public void addButtonAsksForTheKindOfItem() throws Exception {
        // Over the categories the add button opens the ChooseCategoryFrag sheet instead of the
        // item screen.
        mMain.findViewById(R.id.fab).performClick();
        DataFixture.settle(300);
        ChooseCategoryFrag sheet = (ChooseCategoryFrag) mMain.getSupportFragmentManager()
                .findFragmentByTag(ChooseCategoryFrag.TAG);
        // The kind is picked by its shown localized name, as the user sees the row.
        ScreenFixture.rowWithText(sheet.getView().findViewById(R.id.list_recyclerview), R.id.line1,
                CategoryEnum.WEB_FORM.getLocalizedString()).performClick();

        ShadowActivity.IntentForResult add = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(ItemActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(Enumerations.LaunchTypeEnum.ADD, add.intent.getSerializableExtra(CommonConstants.SHOW_ITEM_REQUEST));
        ItemActivity addScreen = ScreenFixture.openItem(ScreenFixture.delivered(add.intent));
        // An added login starts with empty username and password fields.
        assertEquals("", ScreenFixture.node(addScreen, "username").getText());
        assertEquals("", ScreenFixture.node(addScreen, "password").getText());
    }

    /** Sorted by category, All Items lists each kind together (by type, then title). */
    @Test
    public void categorySortGroupsEachKindOfItem() throws Exception {
        ScreenFixture.save(newItem(CategoryEnum.CREDIT_CARD, "Card"));
        ScreenFixture.save(newItem(CategoryEnum.SECURE_NOTE, "Memo"));
        // Set after both items are saved and before the list is opened, so the list reads the
        // CATEGORY sort.
        MyPreferencesMgr.setItemListSortingType(mMain, Enumerations.SortingType.CATEGORY);

        // The first categories row is the All Items list.
        clickRow(rows().get(0));
        // Expected order: the two logins, then the note, then the card, by title within each kind.
        assertShows(ItemListFrag.class, List.of("Alpha", "Beta", "Memo", "Card"));
    }

    /** A long press selects the row with the list's actions, in a category's list and in the archive. */
    @Test
    public void longPressSelectsARowInAListAndInTheArchive() throws Exception {
        clickRow(loginsCategory());
        assertShows(ItemListFrag.class, List.of("Alpha", "Beta"));
        // Alpha is selected in the Logins list; Beta is selected in the archive below.
        longPressRow(mAlpha.mUuId);

        // Beta is moved to the archive in bulk, outside the screen.
        ActivityHelper.archiveItemsInBulk(ScreenFixture.recordMgr(), List.of(ScreenFixture.recordMgr().getItem(mBeta.mUuId)));
        // Marks the archive info as seen, the flag What's new records (see OtherScreensTest).
        MyPreferencesMgr.setArchiveInfoDisplayed(mMain, true);
        // The old screen is destroyed before a fresh one builds its categories, now with an
        // archive row.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent(ScreenFixture.context(), MainActivity.class)).setup();
        mMain = mController.get();
        DataFixture.settle(500);
        for (Object row : rows()) {
            if (row instanceof Category && ((Category) row).isArchive()) {
                clickRow(row);
            }
        }
        // The archive lists only Beta.
        assertShows(ItemListFrag.class, List.of("Beta"));
        longPressRow(mBeta.mUuId);
    }

    private static GenericItem newItem(CategoryEnum kind, String title) {
        // getEnumValue gives a new item of that kind, whose fields preparePropertyList sets up
        // before the title is given.
        GenericItem item = kind.getEnumValue();
        item.preparePropertyList();
        item.mTitle = title;
        return item;
    }

    private void longPressRow(String uuid) throws Exception {
        ListView list = shownFrag().getListView();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            Object row = list.getAdapter().getItem(pos);
            if (row instanceof GenericItemBase && uuid.equals(((GenericItemBase) row).mUuId)) {
                View view = list.getAdapter().getView(pos, null, list);
                // The listener is called directly and must return true, meaning it took the long
                // press.
                assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, view, pos, list.getAdapter().getItemId(pos)));
            }
        }
        DataFixture.settle(300);
        // Exactly one checked row shows the long press selected the row.
        assertEquals(1, list.getCheckedItemCount());
    }
}
