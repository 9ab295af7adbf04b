-- autofill_preview.db: encrypted login previews for the autofill service.
-- AUTOINCREMENT keeps the ids in SQLITE_SEQUENCE, which RecordMgrAutofillPreview.wipeOutData resets.

-- b5/autofillpreview/dataobj/AutofillPreviewItem
CREATE TABLE autofill_data (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    category_uuid TEXT,
    fave_index INTEGER,
    account_id INTEGER,
    vault_id INTEGER,
    item_id INTEGER,
    enc_data TEXT
);

-- b5/autofillpreview/dataobj/AutofillPreviewAppId: app ids of one autofill_data row
CREATE TABLE autofill_appid (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    data_id INTEGER REFERENCES autofill_data (id) ON DELETE CASCADE,
    appid_data TEXT
);

-- b5/autofillpreview/dataobj/AutofillPreviewDomain: web domains of one autofill_data row
CREATE TABLE autofill_domain (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    data_id INTEGER REFERENCES autofill_data (id) ON DELETE CASCADE,
    web_domain TEXT
);
