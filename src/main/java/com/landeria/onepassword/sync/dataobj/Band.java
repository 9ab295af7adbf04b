/*
 * Persisted record of one band file, stored in the "band" table, keyed by id, with its normalized
 * name, revision and update time.
 */
package com.landeria.onepassword.sync.dataobj;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "band")
public class Band {

    public Band(){ }

    /**
     * Normalizes the given file name to its bare band key, for example "band_0.js" becomes
     * "BAND_0.JS", then "0.JS", then "0".
     */
    public Band(String editedBandName, String revision, long updateAt) {
        super();
        mName = editedBandName.toUpperCase(Locale.US).replace("BAND_", "").
                replace(".JS", "");
        mRevision = revision;
        mUpdatedAt = updateAt;
    }

    /**
     * Reverses the constructor's normalization: "0" gives "band_0.js", while "FOLDERS" maps back
     * to "folders.js".
     */
    public String fileName() {
        return mName.equals("FOLDERS")? "folders.js" : "band_" + mName + ".js";
    }

    public boolean isFolders(){ return mName.equalsIgnoreCase("FOLDERS");}

    /**
     * Starts at -1 until a stored id is assigned.
     */
    @Id
    @Column(name = "id")
    public long id = -1;

    @Column(name = "name")
    public String mName;
    @Column(name = "revision")
    public String mRevision;
    @Column(name = "updated_at")
    public long mUpdatedAt;
}
