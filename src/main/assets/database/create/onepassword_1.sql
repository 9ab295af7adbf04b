-- onepassword.db: the primary vault (legacy and OPV formats) and the local key records.

-- item/GenericItemBase, GenericItem and the item classes (legacy format)
CREATE TABLE item (
    _id INTEGER PRIMARY KEY,
    typeId INTEGER,
    updatedAt INTEGER,
    createdAt INTEGER,
    favIndex TEXT,
    location TEXT,
    locationKey TEXT,
    typeName TEXT,
    uuId TEXT,
    title TEXT,
    subtitle TEXT,
    folderUuid TEXT,
    isTrashed INTEGER DEFAULT 0,
    keyId TEXT,
    securityLevel TEXT,
    secureContent TEXT,
    openContents TEXT
);

-- model/EncrKeyRec
CREATE TABLE encryptionKey (
    _id INTEGER PRIMARY KEY,
    datetime INTEGER,
    data TEXT,
    validation TEXT,
    iterations INTEGER,
    hint TEXT,
    newHint TEXT,
    newExternalKey TEXT,
    newValidation TEXT,
    newIterations INTEGER
);

-- model/ExternalKeyRec
CREATE TABLE externalKey (
    _id INTEGER PRIMARY KEY,
    datetime INTEGER,
    masterKey TEXT,
    hint TEXT,
    dataSL3 TEXT,
    dataSL5 TEXT,
    keyIdentifierSL3 TEXT,
    keyIdentifierSL5 TEXT
);

-- inapp/InAppLicense
CREATE TABLE license (
    _id INTEGER PRIMARY KEY,
    packageName TEXT,
    orderId TEXT,
    productId TEXT,
    purchaseTime INTEGER,
    purchaseState INTEGER,
    developerPayload TEXT,
    purchaseToken TEXT
);

-- sync/dataobj/Band
CREATE TABLE band (
    id INTEGER PRIMARY KEY,
    name TEXT,
    revision TEXT,
    updated_at INTEGER
);

-- wifi/dataobj/LocalProfile
CREATE TABLE profiles (
    id INTEGER PRIMARY KEY,
    uuid TEXT,
    trashed INTEGER DEFAULT 0,
    created_at INTEGER,
    updated_at INTEGER,
    overview_data TEXT,
    profile_name TEXT,
    password_hint TEXT,
    last_updated_by TEXT,
    cA TEXT,
    cS TEXT,
    cB TEXT,
    cH TEXT,
    has_color INTEGER,
    icon_data TEXT,
    attributes_data TEXT,
    salt TEXT,
    master_key_data TEXT,
    overview_key_data TEXT,
    iterations INTEGER,
    color TEXT
);

-- wifi/dataobj/FolderOpv
CREATE TABLE folders (
    id INTEGER PRIMARY KEY,
    uuid TEXT,
    trashed INTEGER DEFAULT 0,
    created_at INTEGER,
    updated_at INTEGER,
    overview_data TEXT,
    parent_uuid TEXT,
    profile_id INTEGER DEFAULT 0,
    parent_id INTEGER DEFAULT 0,
    display_order INTEGER DEFAULT 0,
    is_smart_folder INTEGER DEFAULT 0,
    icon_data TEXT,
    tx_timestamp INTEGER,
    updated_flag INTEGER DEFAULT 0
);

-- wifi/dataobj/ItemOpv
CREATE TABLE items (
    id INTEGER PRIMARY KEY,
    uuid TEXT,
    trashed INTEGER DEFAULT 0,
    created_at INTEGER,
    updated_at INTEGER,
    overview_data TEXT,
    tx_timestamp INTEGER,
    category_uuid TEXT,
    category_id INTEGER,
    profile_id INTEGER DEFAULT 0,
    key_data TEXT,
    section_name TEXT,
    updated_flag INTEGER DEFAULT 0,
    fave_index INTEGER DEFAULT 0,
    folder_uuid TEXT,
    folder_id INTEGER DEFAULT 0,
    band TEXT
);

-- wifi/dataobj/ItemOpvDetail: the secure data of one items row
CREATE TABLE item_details (
    id INTEGER PRIMARY KEY,
    item_id INTEGER REFERENCES items (id) ON DELETE CASCADE,
    data TEXT
);
