package com.landeria.onepassword.filling.autofill;

import static com.landeria.onepassword.filling.FillingFixture.APP_LABEL;
import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingFixture;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which saved logins the filling jobs offer for an app or a site. */
@RunWith(RobolectricTestRunner.class)
public class AutofillUtilsTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = FillingFixture.reset();
        FillingFixture.installApp(mContext, APP_PACKAGE, APP_LABEL);
        FillingFixture.createVault(mContext);
        FillingFixture.addLogin(mContext, "Shop", "ann@example.com", "s3cret-shop", null, APP_PACKAGE);
        FillingFixture.addLogin(mContext, "Example", "ann", "example-pw", "https://www.example.com/login", null);
        FillingFixture.addLogin(mContext, "Example UK", "ann", "uk-pw", "https://shop.example.co.uk", null);
    }

    @Test
    public void anAppGetsTheLoginsLinkedToItsSigningIdentityOnly() {
        assertEquals(Collections.singletonList("Shop"), matchingApp(APP_PACKAGE));

        FillingFixture.installApp(mContext, APP_PACKAGE, APP_LABEL, "another signer");
        assertEquals(Collections.emptyList(), matchingApp(APP_PACKAGE));

        FillingFixture.installApp(mContext, "com.android.chrome", "Chrome", "another signer");
        assertFalse(KnownBrowsers.isKnownBrowser(mContext, "com.android.chrome"));
        assertFalse(KnownBrowsers.isAutofillBrowser(mContext, "com.android.chrome"));
    }

    @Test
    public void aSiteGetsTheLoginsOfItsNakedDomainFromThePrimaryVaultAndTheAccountVaults() throws Exception {
        Account account = DataFixture.newUnlockedAccount(mContext);
        // the templates as the account server hands them out (GetTemplates)
        JSONObject templates = new JSONObject(FileMgr.inputStreamToString(mContext.getAssets().open("templates/B5Templates")));
        for (int i = 0; i < templates.getJSONArray("templates").length(); i++) {
            account.addTemplate(new Template(templates.getJSONArray("templates").getJSONObject(i), mContext));
        }
        DbAdapter.getDbAdapter(mContext).getRecordMgrB5().processAccount(mContext, account);
        AccountsCollection.addAcct(account);
        GenericItem workLogin = DataFixture.newLogin(account.getVaults().get(0), "Example (work)", "ann.w", "work-pw",
                "https://login.example.com");
        workLogin.setTemplate(account.getTemplate(Enumerations.TemplateTypesEnum.LOGIN.getUuid()));
        DataFixture.save(mContext, workLogin);

        assertEquals(Arrays.asList("Example", "Example (work)"), matchingSite("https://example.com"));
        assertEquals(Arrays.asList("Example", "Example (work)"), matchingSite("http://accounts.example.com/signin?next=/"));
        assertEquals(Collections.singletonList("Example UK"), matchingSite("https://www.example.co.uk/account"));
        for (String other : Arrays.asList("https://example.com.evil.net/", "https://notexample.com",
                "https://example.org", "https://other.co.uk")) {
            assertEquals(other, Collections.emptyList(), matchingSite(other));
        }
    }

    private List<String> matchingApp(String packageName) {
        return titles(AutofillUtils.getMatchingLogins(mContext, true, packageName, null, null));
    }

    private List<String> matchingSite(String url) {
        return titles(AutofillUtils.getMatchingLogins(mContext, true, "com.android.chrome", url, null));
    }

    private static List<String> titles(List<GenericItemBase> items) {
        List<String> titles = new ArrayList<>();
        for (GenericItemBase item : items) {
            titles.add(item.mTitle);
        }
        return titles;
    }
}
