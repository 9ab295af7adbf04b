/*
 * Checks two helpers that the OPVault sync relies on. The first is the profile.js text codec: it
 * must read the desktop's `var profile={...};` wrapper, survive a trailing line break, and write
 * the same text back byte for byte. The second is the band download filter: it must pick only band
 * files that are new or have a newer timestamp than the local map.
 */
package com.landeria.onepassword.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The file rules the OPVault sync jobs rest on: reading and writing profile.js, and which band files a sync
 * downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncProcessorHelperTest {

    @Test
    public void profileTextReadsAsTheDesktopWritesItAndIsWrittenBackTheSameWay() throws Exception {
        // The exact text the desktop writes, so the round trip below can compare it byte for byte.
        String written = "var profile={\"uuid\":\"2B894A18997C4638BACC55F2D56A4890\",\"iterations\":100000,\"profileName\":\"default\"};";
        assertEquals(100000, SyncProcessorHelper.profileStrToProfileJson(written).getInt("iterations"));
        // Writing back the parsed JSON must reproduce the wrapper, key order and semicolon
        // unchanged.
        assertEquals(written, SyncProcessorHelper.profileJsonToProfileStr(SyncProcessorHelper.profileStrToProfileJson(written)));
        // read back through the storage framework the text ends in a line break
        assertEquals("default", SyncProcessorHelper.profileStrToProfileJson(written + "\n").getString("profileName"));
    }

    @Test
    public void onlyNewOrNewerBandsAreDownloaded() {
        // Local bands are keyed by letter ("A", "B", "FOLDERS"), not by file name.
        Map<String, Band> local = new HashMap<>();
        local.put("A", new Band("band_a.js", "1", 1000));
        local.put("B", new Band("band_b.js", "1", 1000));
        local.put("FOLDERS", new Band("folders.js", "1", 1000));
        Set<Band> download = new HashSet<>();

        // Same timestamp as stored (1000), so band A is not queued.
        SyncProcessorHelper.addBandForDownload(local, download, "band_a.js", 1000, "2", false); // unchanged
        // 1001 is newer than 1000, so the existing band B object is queued and its time updated in
        // place, as checked below.
        SyncProcessorHelper.addBandForDownload(local, download, "band_b.js", 1001, "2", false); // newer
        SyncProcessorHelper.addBandForDownload(local, download, "band_f.js", 5, "2", false);    // not seen yet
        // The last argument true makes folders.js skip regardless of its newer time.
        SyncProcessorHelper.addBandForDownload(local, download, "folders.js", 2000, "2", true); // folders already turned into tags
        // Neither profile.js nor an attachment is a band file, so both are ignored.
        SyncProcessorHelper.addBandForDownload(local, download, "profile.js", 2000, "2", false);
        SyncProcessorHelper.addBandForDownload(local, download, "1_2.attachment", 2000, "2", false);

        // Only B (newer) and band_f.js (unseen) remain.
        assertEquals(2, download.size());
        assertTrue(download.contains(local.get("B")));
        assertEquals(1001, local.get("B").mUpdatedAt);
        Band added = download.stream().filter(b -> b != local.get("B")).findFirst().get();
        // The new band's name is expected with its letter upper-cased: band_f.js comes back as
        // band_F.js.
        assertEquals("band_F.js", added.fileName());
    }
}
