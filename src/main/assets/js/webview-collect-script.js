// Run by AutologinActivity in the page it shows. It marks every form and form field with a
// data-opid attribute and returns, as a JSON string, what the fill step needs to know about them:
// {documentUUID, title, url, documentUrl, collectedTimestamp,
//  forms: {opid: {opid, htmlName, htmlID, htmlAction, htmlMethod}},
//  fields: [{opid, elementNumber, tagName, type, htmlID, htmlName, htmlClass, label, placeholder,
//            autoCompleteType, value, checked, maxLength, visible, viewable, disabled, readonly,
//            form}]}
// Password values are never collected.
(function (document) {
    function isVisible(el) {
        if (!el.offsetWidth && !el.offsetHeight && !el.getClientRects().length) {
            return false;
        }
        var style = window.getComputedStyle(el);
        return style.visibility !== "hidden" && style.display !== "none";
    }

    function isInViewport(el) {
        var rect = el.getBoundingClientRect();
        return rect.bottom > 0 && rect.right > 0
            && rect.top < (window.innerHeight || document.documentElement.clientHeight)
            && rect.left < (window.innerWidth || document.documentElement.clientWidth);
    }

    function labelOf(el) {
        var label = null;
        if (el.id) {
            var labels = document.getElementsByTagName("label");
            for (var i = 0; i < labels.length; i++) {
                if (labels[i].htmlFor === el.id) {
                    label = labels[i];
                    break;
                }
            }
        }
        if (!label && el.closest) {
            label = el.closest("label");
        }
        if (label) {
            return label.textContent.replace(/\s+/g, " ").trim();
        }
        return el.getAttribute("aria-label") || "";
    }

    var forms = {};
    for (var f = 0; f < document.forms.length; f++) {
        var form = document.forms[f];
        var formOpid = "__form__" + f;
        form.setAttribute("data-opid", formOpid);
        forms[formOpid] = {
            opid: formOpid,
            htmlName: form.getAttribute("name"),
            htmlID: form.getAttribute("id"),
            htmlAction: form.action,
            htmlMethod: form.method
        };
    }

    var fields = [];
    var elements = document.querySelectorAll("input, select, textarea, button");
    for (var n = 0; n < elements.length; n++) {
        var el = elements[n];
        var opid = "__" + n;
        el.setAttribute("data-opid", opid);
        var type = (el.getAttribute("type") || el.tagName).toLowerCase();
        fields.push({
            opid: opid,
            elementNumber: n,
            tagName: el.tagName.toLowerCase(),
            type: type,
            htmlID: el.getAttribute("id"),
            htmlName: el.getAttribute("name"),
            htmlClass: el.getAttribute("class"),
            label: labelOf(el),
            placeholder: el.getAttribute("placeholder"),
            autoCompleteType: el.getAttribute("autocomplete"),
            value: type === "password" ? "" : (el.value || ""),
            checked: el.checked === true,
            maxLength: el.maxLength > 0 ? el.maxLength : null,
            visible: isVisible(el),
            viewable: isVisible(el) && isInViewport(el),
            disabled: el.disabled === true,
            readonly: el.readOnly === true,
            form: el.form ? el.form.getAttribute("data-opid") : null
        });
    }

    return JSON.stringify({
        documentUUID: "doc-" + Date.now(),
        title: document.title,
        url: window.location.href,
        documentUrl: document.URL,
        collectedTimestamp: Date.now(),
        forms: forms,
        fields: fields
    });
})(document);
