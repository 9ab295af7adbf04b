/*
 * Robolectric tests of how vault items are listed: title sorting, the second line of a list row,
 * folding old account kinds into a Logins category, and search suggestions. setUp resets the data
 * through DataFixture and keeps the context. Tests that need items unlock the primary vault, save
 * logins, and read them back through RecordMgrOpv before handing them to the adapter or
 * SearchProvider.
 */
package com.landeria.onepassword.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.ItemListAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.SearchProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemListingTest {
    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        // A fresh reset before each test, so items saved in one test never show up in another.
        mCtx = DataFixture.reset();
    }

    /**
     * Item lists come sorted by title in the locale's order (case and accents aside), and a list row's
     * second line follows the chosen sorting: the website host (or a placeholder) when sorted by website,
     * the username otherwise.
     */
    @Test
    public void listsAreSortedByTitleAndRowsShowTheSortKey() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        DataFixture.save(mCtx, DataFixture.newLogin(null, "banana", "bob", "pw", "https://www.banana.example.com/x"));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Éclair", "eve", "pw", null));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "cherry", "carl", "pw", null));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Apple", "ann", "pw", null));

        // The expected order puts Apple before banana and Éclair after cherry, so the comparison
        // ignores case and sorts É with E.
        List<GenericItemBase> items = mgr.getItemsForType(0);
        assertEquals(Arrays.asList("Apple", "banana", "cherry", "Éclair"), DataFixture.titles(items));

        // A themed context is needed to inflate the list rows.
        ItemListAdapter adapter = new ItemListAdapter(new ContextThemeWrapper(mCtx, R.style.AppTheme), items, true);
        // The sorting preference is changed between getView calls on the same adapter, so each row
        // reads it when it is drawn, not when the adapter is built.
        MyPreferencesMgr.setItemListSortingType(mCtx, Enumerations.SortingType.WEBSITE);
        // Position 1 is banana in the sorted list, and its row shows only the URL host; Apple at
        // position 0 has no website and gets the placeholder in angle brackets.
        assertEquals("www.banana.example.com", secondLine(adapter, 1));
        assertEquals("<" + mCtx.getString(R.string.empty_website) + ">", secondLine(adapter, 0));
        MyPreferencesMgr.setItemListSortingType(mCtx, Enumerations.SortingType.TITLE);
        assertEquals("bob", secondLine(adapter, 1));
    }

    /**
     * Old account kinds (iTunes, Amazon S3) are folded into a Logins category when the vault has no login,
     * and that category is named like the others.
     */
    @Test
    public void oldAccountKindsFoldIntoANamedLoginsCategory() {
        CategoryList categories = new CategoryList();
        categories.add(new Category("wallet.onlineservices.iTunes", 2));
        categories.add(new Category("wallet.onlineservices.AmazonS3", 1));
        // iTunes with 2 items and AmazonS3 with 1 fold into a single Logins category of 3, which
        // is expected last after arranging.
        categories.arrangeCategories(mCtx.getResources());

        Category logins = categories.get(categories.size() - 1);
        // The expected name is the plural WebForm string for a quantity of 2.
        assertEquals(mCtx.getResources().getQuantityString(R.plurals.WebForm, 2), logins.getCategoryName());
        assertEquals(3, logins.getNoOfItems());
    }

    /** The search box's suggestions (SearchProvider) come from the listed items, each with its uuid. */
    @Test
    public void searchSuggestionsComeFromTheListedItems() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "alice", "pw1", null));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Mail", "bob", "pw2", null));
        List<GenericItemBase> items = mgr.getItemsForType(0);

        // SearchProvider answers from the list it was given here, not from the vault.
        SearchProvider.setItemsList(items);
        // Selection " ?" with the argument "ma" matches Mail only; Bank holds no "ma", so exactly
        // one row comes back.
        Cursor c = mCtx.getContentResolver().query(Uri.parse("content://com.landeria.onepassword.support.SearchProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{"ma"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Mail", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Index 1 is Mail because getItemsForType returns the items sorted by title.
        assertEquals(items.get(1).mUuId, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        assertFalse(c.moveToNext());
        c.close();
    }

    /**
     * Inflates a fresh row for the position and returns its second line, or null when that line is
     * not visible.
     */
    private static String secondLine(ItemListAdapter adapter, int position) {
        TextView line = adapter.getView(position, null, new FrameLayout(adapter.getContext())).findViewById(R.id.recordLine2);
        return line.getVisibility() == android.view.View.VISIBLE ? line.getText().toString() : null;
    }
}
