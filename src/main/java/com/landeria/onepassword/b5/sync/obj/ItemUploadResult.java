package com.landeria.onepassword.b5.sync.obj;

import java.util.HashMap;
import java.util.Map;

public class ItemUploadResult {

    public int  mVaultContentVersion; //version the vault content is currently
    /**
     * Keyed by item UUID, so a second put for the same item replaces its version.
     */
    public Map<String, Integer> mUpdatedItemsMap = new HashMap<String, Integer>(); //updated items - UUID - version
    public Map<String, Integer> mFailedItemsMap = new HashMap<String, Integer>(); //failed items - UUID - version
}
