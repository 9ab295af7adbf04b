-- Indexes for the lookups of RecordMgr and RecordMgrOpv.
CREATE INDEX idx_item_uuid ON item (uuId);
CREATE INDEX idx_items_uuid ON items (uuid);
CREATE INDEX idx_items_profile_band ON items (profile_id, band);
CREATE INDEX idx_item_details_item_id ON item_details (item_id);
CREATE INDEX idx_folders_uuid ON folders (uuid);
