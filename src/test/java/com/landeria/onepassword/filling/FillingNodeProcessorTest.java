package com.landeria.onepassword.filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.autofill.HintConstants;

import com.landeria.onepassword.R;
import com.landeria.onepassword.filling.accessibility.AccessibilityNode;
import com.landeria.onepassword.filling.autofill.AutofillNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How the filling jobs tell login fields apart: screens of real views read through the assist structure,
 * as the autofill service gets them, and accessibility nodes, as the accessibility service gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class FillingNodeProcessorTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private Activity mScreen;
    private List<View> mFields;
    private FillingNodeProcessor mProcessor;

    @Before
    public void setUp() {
        mScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void usernameAndPasswordAreFoundByHintIdAutofillHintAndInputType() {
        read(field("Email", TEXT), field(null, PASSWORD));
        assertFound(0, 1, -1, -1);

        read(field(R.id.emailFld, TEXT), field(R.id.pwdFld, TEXT));
        assertFound(0, 1, -1, -1);

        read(field(null, TEXT, View.AUTOFILL_HINT_USERNAME), field(null, TEXT, View.AUTOFILL_HINT_PASSWORD));
        assertFound(0, 1, -1, -1);

        read(field("Customer number", TEXT), field(null, TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
                field(null, PASSWORD));
        assertFound(1, 2, -1, -1);

        read(field("Customer number", TEXT), field(null, PASSWORD));
        assertFound(0, 1, -1, -1);
    }

    @Test
    public void confirmAndOneTimeCodeFieldsAreToldApart() {
        read(field("Email", TEXT), field("Password", PASSWORD), field("Confirm password", PASSWORD));
        assertFound(0, 1, 2, -1);

        read(field(null, PASSWORD), field(null, PASSWORD));
        assertFound(-1, 0, 1, -1);

        read(field("Email", TEXT), field(null, PASSWORD), field("Verification code", InputType.TYPE_CLASS_NUMBER));
        assertFound(0, 1, -1, 2);

        read(field("One-time password", PASSWORD));
        assertFound(-1, -1, -1, 0);

        read(field(null, TEXT, HintConstants.AUTOFILL_HINT_SMS_OTP));
        assertFound(-1, -1, -1, 0);
    }

    @Test
    public void searchAndAddressBarsAreNeverLoginFields() {
        read(field("Search", TEXT), field(null, PASSWORD));
        assertFound(-1, 1, -1, -1);

        read(field(R.id.search_src_text, TEXT));
        assertFound(-1, -1, -1, -1);

        read(field(R.id.url_fld, TEXT | InputType.TYPE_TEXT_VARIATION_URI), field("Email", TEXT), field(null, PASSWORD));
        assertFound(1, 2, -1, -1);
    }

    @Test
    public void webFieldsAreReadFromTheirHtmlAttributes() {
        read(webField("type", "email"), webField("type", "PASSWORD"));
        assertFound(0, 1, -1, -1);

        read(webField("name", "login"), webField("autocomplete", "current-password"));
        assertFound(0, 1, -1, -1);

        read(webField("type", "text"), webField("type", "password"), webField("aria-label", "Repeat password"));
        assertFound(0, 1, 2, -1);
    }

    @Test
    public void accessibilityNodesAreReadByTheirIdsWithoutThePackageAndLabelsAreNoFields() {
        Context context = mScreen;
        String pkg = "com.passwordless.app";
        List<AccessibilityNodeInfo> nodes = Arrays.asList(
                node(pkg, "android.widget.TextView", pkg + ":id/password_label", TEXT),
                node(pkg, "android.widget.EditText", pkg + ":id/user_name", TEXT),
                node(pkg, "android.widget.EditText", pkg + ":id/pass_word", TEXT));
        FillingNodeProcessor processor = new FillingNodeProcessor(context, nodes);
        processor.findLoginFields(true, true, true, true);

        assertEquals(nodes.get(1), ((AccessibilityNode) processor.getUsernameNode()).getAccessibilityNodeInfo());
        assertEquals(nodes.get(2), ((AccessibilityNode) processor.getPasswordNode()).getAccessibilityNodeInfo());
        assertNull(processor.findUrlNodeForAccessibility(context, pkg));
    }

    private EditText field(String hint, int inputType, String... autofillHints) {
        EditText field = new EditText(mScreen);
        field.setHint(hint);
        field.setInputType(inputType);
        if (autofillHints.length > 0) {
            field.setAutofillHints(autofillHints);
        }
        return field;
    }

    private EditText field(int id, int inputType) {
        EditText field = field(null, inputType);
        field.setId(id);
        return field;
    }

    /** A field of a page in a browser's web view: no class of its own, described by its HTML element. */
    private View webField(final String attribute, final String value) {
        return new View(mScreen) {
            @Override
            public int getAutofillType() {
                return AUTOFILL_TYPE_TEXT;
            }

            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute(attribute, value).build());
            }
        };
    }

    private static AccessibilityNodeInfo node(String pkg, String className, String viewId, int inputType) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setClassName(className);
        node.setViewIdResourceName(viewId);
        node.setInputType(inputType);
        return node;
    }

    /** Shows the fields on a screen and runs the processor on the screen's nodes, in screen order. */
    private void read(View... fields) {
        LinearLayout form = new LinearLayout(mScreen);
        mFields = Arrays.asList(fields);
        for (View field : fields) {
            form.addView(field);
        }
        mScreen.setContentView(form);
        ShadowLooper.idleMainLooper();
        AssistStructure structure = new AssistStructure(mScreen, true, 0);
        List<AssistStructure.ViewNode> nodes = new ArrayList<>();
        collect(structure.getWindowNodeAt(0).getRootViewNode(), nodes);
        mProcessor = new FillingNodeProcessor(mScreen, nodes);
        mProcessor.findLoginFields(true, true, true, true);
    }

    private static void collect(AssistStructure.ViewNode node, List<AssistStructure.ViewNode> nodes) {
        nodes.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChildAt(i), nodes);
        }
    }

    /** The indexes of the fields found as username, password, confirm password and one-time code; -1 for none. */
    private void assertFound(int username, int password, int confirm, int otp) {
        assertEquals(Arrays.asList(username, password, confirm, otp), Arrays.asList(index(mProcessor.getUsernameNode()),
                index(mProcessor.getPasswordNode()), index(mProcessor.getConfirmPasswordNode()),
                index(mProcessor.getOneTimePasswordNode())));
    }

    private int index(FillingNode node) {
        if (node == null) {
            return -1;
        }
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.get(i).getAutofillId().equals(((AutofillNode) node).getAutofillId())) {
                return i;
            }
        }
        throw new AssertionError("not one of the fields");
    }
}
