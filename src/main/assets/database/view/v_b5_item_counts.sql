-- Number of items per vault, category and trashed state (0 live, 1 archived, 2 deleted), read by
-- RecordMgrB5 for categories and item counts.
CREATE VIEW v_b5_item_counts AS
    SELECT vault_id, category_uuid, trashed, count(*) AS no_of_items
    FROM items
    GROUP BY vault_id, category_uuid, trashed;
