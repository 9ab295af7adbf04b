/*
 * Shows one of three test lists, chosen by the int "case" extra of the starting intent, which
 * defaults to 2 when absent. Case 1 lists every loaded account, case 2 lists the templates of the
 * account whose id is 1, and case 3 lists that account's vaults. Each inner adapter sorts the list
 * it receives in place by a case-insensitive name, adds the items in that order, and inflates a
 * new b5_test_row for each position, showing either the square or the round icon view. In case 3 a
 * tap on a row ends the activity with RESULT_OK and the vault's uuid. The static getCroppedBitmap
 * helper draws a bitmap through circle-shaped passes into a new ARGB_8888 bitmap.
 */
package com.landeria.onepassword.b5.test;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.control.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class B5TestListActivity extends ListActivity {
    /**
     * Set once in onCreate and read again in onListItemClick, where only the value 3 makes a tap
     * do anything.
     */
    private int mTestCase;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The list is styled before the account check, so the early return for no accounts still
        // leaves a styled, empty list on screen.
        configureListView(getListView());

        Intent intent = getIntent();
        mTestCase = intent.getIntExtra("case", 2);

        // With no accounts the activity stays open with no adapter set, and the toast is the only
        // feedback.
        if (AccountsCollection.getAccounts().isEmpty()) {
            Toast.makeText(this, "THERE ARE NO ACCOUNTS !!!", Toast.LENGTH_LONG).show();
            return;
        }

        // Stays null for any case other than 1, 2 or 3, and also when case 2 or 3 finds no account
        // with id 1; setListAdapter then receives null and the list shows no rows.
        ArrayAdapter adapter = null;
        switch (mTestCase) {
            case 1:
                List<Account> accts = AccountsCollection.getAccounts();
                adapter = new AcctAdapter(accts);
                break;
            case 2:
            case 3:
                if (!AccountsCollection.getAccounts().isEmpty()) {
                    Account account = null;
                    // The first account whose mId equals 1 is taken; any later account with the
                    // same id is ignored.
                    for (Account acct : AccountsCollection.getAccounts()) {
                        if (acct.mId == 1L) {
                            account = acct;
                            break;
                        }
                    }
                    if (account != null) {
                        Map<String, Template> templateMap = account.getTemplates();

                        // The map's values are gathered into a new list so the adapter can sort it
                        // without touching the map; the order here follows keySet iteration, and
                        // the adapter's sort sets the final order.
                        List<Template> templates = new ArrayList<>();
                        for (String key : templateMap.keySet()) {
                            templates.add(templateMap.get(key));
                        }
                        // Case 2 builds the template list, while case 3 passes account.getVaults()
                        // directly, so VaultsAdapter sorts whatever list that call returns in
                        // place.
                        adapter = mTestCase == 2 ? new TemplatesAdapter(templates) : new VaultsAdapter(account.getVaults());
                    } else {
                        // Reached when accounts exist but none has id 1; execution then falls
                        // through to setListAdapter with a null adapter.
                        Toast.makeText(this, "I HAVE ONLY THE FAKE ACCOUNT LOADED !", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "NO ACCOUNTS LOADED !", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }

        setListAdapter(adapter);
    }

    // Sets up the ListView object
    private void configureListView(ListView listView) {
        // Loads the layout animation that plays as the rows first appear.
        listView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller_load));
        listView.setBackgroundResource(R.color.list_item_bkg);                                          // Set the main list background
        listView.setDivider(ContextCompat.getDrawable(this, R.drawable.divider_sel));                   // Set the list divider
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));   // Set the height for the list divider
    }

    /*
    * onListItemClick (l, v, position, id)	Callback method to be invoked when an item in this ListView has been clicked.
    */
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the vaults list (case 3) reacts to a tap. The clicked item is the VaultB5 held by
        // VaultsAdapter.
        if (mTestCase == 3) {
            Intent i = new Intent();
            // In case 3 the adapter holds only VaultB5 items, so the cast of getItemAtPosition
            // holds; the caller reads the uuid from the "vaultUuid" extra.
            i.putExtra("vaultUuid", ((VaultB5)l.getItemAtPosition(position)).mUuid);
            setResult(RESULT_OK, i);
            // Finishing right after setResult hands the result to the activity that started this
            // one for a result.
            finish();
        }
    }

    /**
     * Lists accounts by account name, with first and last name on the second line and the avatar
     * or a default image as the square icon.
     */
    private class AcctAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;                                                       // An inflater to parse xml configuration of list row appearance

        AcctAdapter(List<Account> accts) {
            super(B5TestListActivity.this, R.layout.b5_test_row);
            mInflater = LayoutInflater.from(B5TestListActivity.this);

            // ensure listView is in alphabetical order
            Collections.sort(accts, new Comparator<Account>() {
                @Override
                public int compare(final Account acct1, final Account acct2) {
                    // compareToIgnoreCase throws NullPointerException if either account name is
                    // null, so every account needs a name for the sort to finish; "bob" sorts
                    // before "Carl" because case is ignored.
                    return acct1.mAccountName.compareToIgnoreCase(acct2.mAccountName);
                }
            });

            // Populate the list with the records
            for (Account acct : accts) {
                // add appends to the adapter's own item list, so the sorted order becomes the row
                // order.
                add(acct);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account acct = (Account) getItem(position);
            // A new row is inflated on every call and convertView is not reused; with a null
            // parent the inflated root keeps no layout params from the list.
            View v = mInflater.inflate(R.layout.b5_test_row, null);

            String displayData = acct.mAccountName;

            // A row whose account name is null or empty is returned as inflated, with none of its
            // texts or icons set.
            if (!TextUtils.isEmpty(displayData)) {
                TextView tv1 = (TextView) v.findViewById(R.id.recordLine1);
                tv1.setText(displayData);
                TextView tv2 = (TextView) v.findViewById(R.id.recordLine2);
                // A null first or last name shows up as the text "null" through string
                // concatenation.
                tv2.setText(acct.mFirstName + " " + acct.mLastName);

                // getAvatarBitmap is called once for the test and once for the value; when it
                // returns null, the default drawable is decoded again on every getView call.
                ImageView ivIcon = (ImageView) v.findViewById(R.id.recordViewIcon);
                // Set image bitmap or the default bitmap
                ivIcon.setImageBitmap(acct.getAvatarBitmap() != null ? acct.getAvatarBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.b5_avatar_acct_default));
                // The square icon is shown and the round one hidden, so each account row shows
                // only one icon.
                v.findViewById(R.id.recordViewIcon).setVisibility(View.VISIBLE);
                v.findViewById(R.id.recordViewRoundIcon).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Lists templates by their singular localized name, with the template uuid on the second line
     * and its icon as the square icon.
     */
    private class TemplatesAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;                                                       // An inflater to parse xml configuration of list row appearance

        TemplatesAdapter(List<Template> tpls) {
            super(B5TestListActivity.this, R.layout.b5_test_row);
            mInflater = LayoutInflater.from(B5TestListActivity.this);

            // ensure list is in alphabetical order
            Collections.sort(tpls, new Comparator<Template>() {
                @Override
                public int compare(final Template tpl1, final Template tpl2) {
                    // Sorting by getSingularNamei18, the same text the row shows, keeps the order
                    // matching what is read on screen; a null name makes the sort throw
                    // NullPointerException.
                    return tpl1.getSingularNamei18().compareToIgnoreCase(tpl2.getSingularNamei18());
                }
            });

            // Populate the list with the records
            for (Template tpl : tpls) {
                add(tpl);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Template template = (Template) getItem(position);
            View v = mInflater.inflate(R.layout.b5_test_row, null);

            String displayData = template.getSingularNamei18();

            if (!TextUtils.isEmpty(displayData)) {
                TextView tv1 = (TextView) v.findViewById(R.id.recordLine1);
                tv1.setText(displayData);
                TextView tv2 = (TextView) v.findViewById(R.id.recordLine2);
                tv2.setText(template.mUuid);

                ImageView ivIcon = (ImageView) v.findViewById(R.id.recordViewIcon);
                // Clears any background the row layout gives the square icon, so only the template
                // bitmap is drawn there.
                ivIcon.setBackground(null);
                ivIcon.setImageBitmap(template.getIconBitmap());
                v.findViewById(R.id.recordViewIcon).setVisibility(View.VISIBLE);
                v.findViewById(R.id.recordViewRoundIcon).setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Lists vaults by name, with the description on the second line and a round icon whose border
     * takes the vault's colour.
     */
    private class VaultsAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;                                                       // An inflater to parse xml configuration of list row appearance
        VaultsAdapter(List<VaultB5> vaults) {
            super(B5TestListActivity.this, R.layout.b5_test_row);
            mInflater = LayoutInflater.from(B5TestListActivity.this);

            // ensure listView is in alphabetical order
            Collections.sort(vaults, new Comparator<VaultB5>() {
                @Override
                public int compare(final VaultB5 ob1, final VaultB5 ob2) {
                    // A null vault name makes the sort throw NullPointerException, since
                    // compareToIgnoreCase is called on it.
                    return ob1.getName().compareToIgnoreCase(ob2.getName());
                }
            });

            // Populate the list with the records
            for (VaultB5 vault : vaults) {
                add(vault);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VaultB5 vault = (VaultB5) getItem(position);
            View v = mInflater.inflate(R.layout.b5_test_row, null);

            String displayData = vault.getName();

            if (!TextUtils.isEmpty(displayData)) {
                TextView tv1 = (TextView) v.findViewById(R.id.recordLine1);
                tv1.setText(displayData);
                TextView tv2 = (TextView) v.findViewById(R.id.recordLine2);
                tv2.setText(vault.getDescription());

                CircleImageView civIcon = (CircleImageView) v.findViewById(R.id.recordViewRoundIcon);
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for other strings, which would fail this row's getView.
                civIcon.setBorderColor(Color.parseColor(vault.getColor()));
                // Set image bitmap or the default bitmap
                civIcon.setImageBitmap(vault.getIconBitmap() != null ? vault.getIconBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.b5_avatar_vault_default));
                // The reverse of the other two adapters: here the round icon is shown and the
                // square one hidden.
                civIcon.setVisibility(View.VISIBLE);
                v.findViewById(R.id.recordViewIcon).setVisibility(View.GONE);
                // The row keeps its vault so a click can return the vault uuid
                v.setTag(vault);
            }

            return v;
        }
    }

    /*-----------------------------------------------------------------------------------------------
    METHOD: getCroppedBitmap
    ------------------------------------------------------------------------------------------------
    Returns a new bitmap holding the given bitmap cropped to a circle. A bitmap that is not
    square is first scaled to a square the size of its width.
    -------------------------------------------------------------------------------------------------*/
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int borderSizeDiff) {

        Bitmap output = null;

        // The ARGB_8888 copy supplies the width that sets the square size below.
        Bitmap bitmapd = (bitmap.copy(Bitmap.Config.ARGB_8888, true));

        // This is the perfect square that contains the circle that will act as a mask
        int size = bitmapd.getWidth();

        // Because size equals the width, this test is true only when the height differs from the
        // width: a 100×80 bitmap is rescaled from the original to 100×100 without filtering, while
        // a 100×100 one is drawn as given.
        if (bitmapd.getWidth() != size || bitmapd.getHeight() != size) {
            bitmapd = Bitmap.createScaledBitmap(bitmap, size, size, false);
        } else {
            bitmapd = bitmap;
        }

        // The output has the square's size and an alpha channel, so pixels left undrawn stay
        // transparent.
        output = Bitmap.createBitmap(bitmapd.getWidth(), bitmapd.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapd.getWidth(), bitmapd.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Set the background as transparent
        canvas.drawARGB(0, 0, 0, 0);
        // For width 100 this circle is centred at (50.7, 50.7) with radius 68.1 (integer 100/2
        // plus 18.1), which reaches every corner of the square, so the whole square becomes opaque
        // blue.
        paint.setColor(Color.BLUE);
        canvas.drawCircle(output.getWidth() / 2 + 0.7f, output.getHeight() / 2 + 0.7f,
                output.getWidth() / 2 + 0.1f + 18.0f, paint);

        // SRC_IN keeps the source only where the destination already has alpha; the red circle has
        // the same centre with radius 50.1 for width 100.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setColor(Color.RED);
        canvas.drawCircle(output.getWidth() / 2 + 0.7f, output.getHeight() / 2 + 0.7f,
                output.getWidth() / 2 + 0.1f, paint);

        // Draw the original bitmap in the canvas and the shader joins wisely the intersect areas that defines the remaining of the bitmap
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination are the same full-size rect, so the bitmap is drawn one to one,
        // under the SRC_IN mode set just above.
        canvas.drawBitmap(bitmapd, rect, rect, paint);

        // Only new bitmaps are written to; the bitmap passed in is read but not drawn into.
        return output;
    }

}
