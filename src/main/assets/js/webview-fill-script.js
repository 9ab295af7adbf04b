// Fill step for AutologinActivity. The app calls this function with the page document and the fill
// details made from the collected page (webview-collect-script.js) and the chosen item:
// {script: [[operation, opid(, value)], ...]} where operation is one of
//   "fill_by_opid"  - set the field's value (checkboxes and radio buttons: check or uncheck),
//   "click_on_opid" - click the element,
//   "focus_by_opid" - focus the element.
// Fields are found by the data-opid attribute that the collect step set. Returns the number of
// operations done. The file is one function expression: the app appends "(document, details);".
(function (document, details) {
    function byOpid(opid) {
        return document.querySelector("[data-opid=\"" + opid + "\"]");
    }

    function fire(el, type) {
        el.dispatchEvent(new Event(type, { bubbles: true }));
    }

    function fill(el, value) {
        el.focus();
        if (el.type === "checkbox" || el.type === "radio") {
            el.checked = value === true || value === "true" || value === "on" || value === "1" || value === "Y";
        } else {
            el.value = value == null ? "" : String(value);
        }
        fire(el, "input");
        fire(el, "change");
        el.blur();
    }

    var ops = (details && details.script) || [];
    var done = 0;
    for (var i = 0; i < ops.length; i++) {
        var op = ops[i];
        var el = byOpid(op[1]);
        if (!el) {
            continue;
        }
        if (op[0] === "fill_by_opid") {
            fill(el, op[2]);
        } else if (op[0] === "click_on_opid") {
            el.click();
        } else if (op[0] === "focus_by_opid") {
            el.focus();
        } else {
            continue;
        }
        done++;
    }
    return done;
})
