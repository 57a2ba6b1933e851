/*
 * Feeds ModuleCollector.parseCollection a printout of FILE blocks (a file name, then a status
 * line, and for DATA a base64 payload, closed by END). It then checks the ordered map it returns.
 * Only decoded payloads become entries, named with a "module/" prefix, and they are followed by
 * "module/collection.json". That JSON report gives each known file one status, whether or not the
 * printout named it.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ModuleCollector;

/** The parser of what the module collection's root script prints. */
@RunWith(RobolectricTestRunner.class)
public class ModuleCollectorTest {
    /**
     * Reads the report's "files" array into a file-to-status map in array order, so a duplicate
     * name in the report would keep only its last status.
     */
    private static Map<String, String> statuses(LinkedHashMap entries) throws Exception {
        JSONArray files = new JSONObject(new String((byte[]) entries.get("module/collection.json"), StandardCharsets.UTF_8)).getJSONArray("files");
        Map<String, String> statuses = new LinkedHashMap<>();
        for (int index = 0; index < files.length(); index++) {
            statuses.put(files.getJSONObject(index).getString("file"), files.getJSONObject(index).getString("status"));
        }
        return statuses;
    }

    @Test
    public void parserKeepsKnownFilesOnceAndFlagsEachProblem() throws Exception {
        // Base64.DEFAULT ends its output with a newline, so "END" can be appended directly after
        // the payload.
        String prop = Base64.encodeToString("id=harukiproxy_ca\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // 131073 zero bytes, one past 128 KiB, make a payload that must come back OVERSIZED.
        String oversized = Base64.encodeToString(new byte[131073], Base64.DEFAULT);
        // Each block tests one case: a stray line outside any block, a repeated name, an unknown
        // name, a bad status, undecodable data, an oversized payload, a skipped symlink, and a
        // last block with no END.
        String text = "noise\nFILE installed/module.prop\nDATA\n" + prop + "END\n"
                + "FILE installed/module.prop\nMISSING\nEND\n"
                + "FILE installed/other.txt\nMISSING\nEND\n"
                + "FILE installed/install.log\nBOGUS\nEND\n"
                + "FILE installed/runtime.log\nDATA\n!!!not base64\nEND\n"
                + "FILE pending/module.prop\nDATA\n" + oversized + "END\n"
                + "FILE installed/install-info.txt\nSYMLINK_SKIPPED\nEND\n"
                + "FILE installed/run-count\nDATA\nMTIz\n";
        LinkedHashMap entries = ModuleCollector.parseCollection(text);
        assertArrayEquals("id=harukiproxy_ca\n".getBytes(StandardCharsets.UTF_8), (byte[]) entries.get("module/installed/module.prop"));
        // The repeated MISSING block for module.prop neither removes nor replaces the data entry
        // decoded first.
        assertEquals(List.of("module/installed/module.prop", "module/collection.json"), List.copyOf(entries.keySet()));
        Map<String, String> statuses = statuses(entries);
        assertEquals("DATA", statuses.get("installed/module.prop"));
        assertEquals("INVALID_STATUS", statuses.get("installed/install.log"));
        assertEquals("INVALID_ENCODING", statuses.get("installed/runtime.log"));
        assertEquals("OVERSIZED", statuses.get("pending/module.prop"));
        assertEquals("SYMLINK_SKIPPED", statuses.get("installed/install-info.txt"));
        assertEquals("INCOMPLETE", statuses.get("installed/run-count"));
        // A known file that the printout never names is still listed, as NOT_REPORTED.
        assertEquals("NOT_REPORTED", statuses.get("pending/runtime.log"));
        // An unknown name is dropped entirely, not reported with some status.
        assertFalse(statuses.containsKey("installed/other.txt"));
        // The report always lists the same 16 known files, however few the printout names.
        assertEquals(16, statuses.size());
        // Any flagged file makes the overall status "partial".
        assertEquals("partial", new JSONObject(new String((byte[]) entries.get("module/collection.json"), StandardCharsets.UTF_8)).getString("status"));
    }
}
