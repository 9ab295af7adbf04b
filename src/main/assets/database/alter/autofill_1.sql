-- Indexes for the lookups of RecordMgrAutofillPreview.
CREATE INDEX idx_autofill_data_item ON autofill_data (item_id, vault_id);
CREATE INDEX idx_autofill_appid_data ON autofill_appid (appid_data);
CREATE INDEX idx_autofill_domain_web_domain ON autofill_domain (web_domain);
