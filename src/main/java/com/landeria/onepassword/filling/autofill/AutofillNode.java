/*
 * Wraps an AssistStructure.ViewNode as a FillingNode: the base gets the node's class name, hint,
 * id entry, content description and input type, and the raw node is kept for its autofill id,
 * autofill hints and HTML info. The two overrides widen the base checks so text-type autofill
 * views and HTML input elements are recognised.
 */
package com.landeria.onepassword.filling.autofill;

import android.app.assist.AssistStructure;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.landeria.onepassword.filling.FillingNode;
import com.landeria.onepassword.filling.FillingNodeProcessor;

public class AutofillNode extends FillingNode {
    public AutofillId getAutofillId() {
        return mAutofillViewNode.getAutofillId();
    }

    public String[] getAutofillHints() {
        return mAutofillViewNode.getAutofillHints();
    }

    private AssistStructure.ViewNode mAutofillViewNode;

    public AutofillNode(AssistStructure.ViewNode viewNode) {
        super(viewNode.getClassName(), viewNode.getHint(), viewNode.getIdEntry(), viewNode.getContentDescription(), viewNode.getInputType());
        mAutofillViewNode = viewNode;
    }

    public ViewStructure.HtmlInfo getHtmlInfo() {
        return mAutofillViewNode.getHtmlInfo();
    }

    private static final String HTML_INPUT_TAG = "input";

    @Override
    public boolean isEditable() {
        // Editable when the base says so, when the view's autofill type is text, or when its HTML
        // tag is "input", whatever its type.
        return super.isEditable() || (mAutofillViewNode.getAutofillType() == android.view.View.AUTOFILL_TYPE_TEXT) || (getHtmlInfo() != null && HTML_INPUT_TAG.equals(getHtmlInfo().getTag()));
    }

    @Override
    public boolean isPasswordField() {
        // A password field by the base check, or an HTML input whose type attribute matches
        // "password"; getHtmlInfo is null for native views, which skips the HTML test.
        return super.isPasswordField() || (getHtmlInfo() != null && HTML_INPUT_TAG.equals(getHtmlInfo().getTag()) && FillingNodeProcessor.matchesHtmlTypeAttribute(this, "password"));
    }
}
