-- Indexes for the lookups of RecordMgrB5.
CREATE INDEX idx_items_vault_uuid ON items (vault_id, uuid);
CREATE INDEX idx_vaults_account_id ON vaults (account_id);
CREATE INDEX idx_vault_access_vault_id ON vault_access (vault_id);
CREATE INDEX idx_keysets_account_id ON keysets (account_id);
CREATE INDEX idx_categories_account_id ON categories (account_id);
CREATE INDEX idx_item_usage_vault_item ON item_usage (vault_uuid, item_uuid);
