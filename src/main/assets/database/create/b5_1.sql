-- B5.db: accounts on the account server with their keysets, templates, vaults and items.

-- b5/dataobj/Account
CREATE TABLE accounts (
    id INTEGER PRIMARY KEY,
    created_at INTEGER,
    updated_at INTEGER,
    last_auth_at INTEGER,
    user_email TEXT,
    account_uuid TEXT,
    user_uuid TEXT,
    account_type TEXT,
    account_state TEXT,
    account_version INTEGER,
    account_template_version INTEGER,
    user_version INTEGER,
    team_name TEXT,
    user_first_name TEXT,
    user_last_name TEXT,
    user_avatar TEXT,
    team_avatar TEXT,
    base_avatar_url TEXT,
    base_attachment_url TEXT,
    user_keyset_version INTEGER,
    server TEXT,
    enc_login TEXT
);

-- b5/dataobj/AccountBilling
CREATE TABLE account_billing (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    status TEXT,
    account_will_freeze_at INTEGER,
    storage_capacity INTEGER,
    storage_used INTEGER
);

-- b5/dataobj/UserOverview
CREATE TABLE user_overview (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    account_permissions INTEGER
);

-- b5/dataobj/UserPersonalKey
CREATE TABLE user_personal_keys (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    key TEXT
);

-- b5/dataobj/Keyset
CREATE TABLE keysets (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    sn INTEGER,
    uuid TEXT,
    pub_key TEXT,
    encrypted_by TEXT,
    enc_pri_key TEXT,
    enc_sym_key TEXT,
    created_at INTEGER,
    updated_at INTEGER
);

-- b5/dataobj/Template
CREATE TABLE categories (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    uuid TEXT,
    created_at INTEGER,
    updated_at INTEGER,
    singular_name TEXT,
    plural_name TEXT,
    json TEXT
);

-- b5/dataobj/VaultB5
CREATE TABLE vaults (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    uuid TEXT,
    type TEXT,
    metadata_version INTEGER,
    content_version INTEGER,
    enc_attrs TEXT,
    key_sn INTEGER,
    created_at INTEGER,
    updated_at INTEGER
);

-- b5/dataobj/VaultAccess
CREATE TABLE vault_access (
    id INTEGER PRIMARY KEY,
    vault_id INTEGER,
    acl INTEGER,
    version INTEGER,
    lease_timeout INTEGER,
    enc_vault_key TEXT,
    created_at INTEGER,
    updated_at INTEGER
);

-- b5/dataobj/ItemB5
CREATE TABLE items (
    id INTEGER PRIMARY KEY,
    uuid TEXT,
    vault_id INTEGER,
    version INTEGER,
    category_uuid TEXT,
    overview TEXT,
    details TEXT,
    changer_uuid TEXT,
    created_at INTEGER,
    updated_at INTEGER,
    local_edit_count INTEGER DEFAULT 0,
    trashed INTEGER DEFAULT 0,
    fave_index INTEGER DEFAULT 0,
    scope TEXT,
    rejected_build_version INTEGER DEFAULT 0,
    rejection_reason TEXT
);

-- b5/dataobj/ItemUsage
CREATE TABLE item_usage (
    id INTEGER PRIMARY KEY,
    account_id INTEGER,
    vault_uuid TEXT,
    item_uuid TEXT,
    usage_counter INTEGER DEFAULT 1,
    last_used_at INTEGER,
    last_used_version INTEGER,
    local_edit_count INTEGER DEFAULT 1
);
