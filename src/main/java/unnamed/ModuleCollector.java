/*
 * Builds a root shell script that dumps module files, then parses that script's output into
 * archive entries. For each directory label and file name, the script prints a FILE header, one
 * status word, any base64 lines and END. parseCollection reads blocks of that same shape. Each
 * accepted DATA file is stored as decoded bytes, and "module/collection.json" lists every expected
 * file with its status.
 */
package unnamed;

import android.util.Base64;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parsers and script builders for the module file collection feature. */
public final class ModuleCollector {
  /**
   * Eight names looked for in each module directory; the script and the parser build the same
   * "<label>/<name>" paths from them.
   */
  public static final List COLLECTION_FILES = ListUtils.listOf("install-info.txt", "install.log", "runtime.log", "runtime.1.log", "runtime.2.log", "module.prop", "run-count", "early-run-count");
  /**
   * Keys are the labels written in FILE headers and manifest paths; values are the directories the
   * script reads.
   */
  public static final Map MODULE_DIRS = MapUtils.mapOf(new Pair("installed", "/data/adb/modules/harukiproxy_ca"), new Pair("pending", "/data/adb/modules_update/harukiproxy_ca"));

  /** Parses the script output into file entries plus the JSON manifest entry. */
  public static LinkedHashMap parseCollection(String text) throws JSONException {
    LinkedHashMap entries = new LinkedHashMap();
    JSONArray files = new JSONArray();
    Set reported = new LinkedHashSet();
    boolean hasProblem = false;
    LineIterator lines = new LineIterator(text);
    while (lines.hasNext()) {
      String line = (String) lines.next();
      if (!StringUtils.hasPrefix(line, "FILE ")) {
        continue;
      }

      if (line.startsWith("FILE ")) {
        line = line.substring(5);
      }

      String file = line;

      // Only "<dir>/<name>" paths of known directories and file names are accepted, each one once
      boolean known = false;
      Iterator dirs = MODULE_DIRS.keySet().iterator();
      search:
      while (dirs.hasNext()) {
        String dir = (String) dirs.next();
        Iterator names = COLLECTION_FILES.iterator();
        while (names.hasNext()) {
          if (file.equals(dir + "/" + names.next())) {
            known = true;
            break search;
          }
        }
      }
      if (!known || !reported.add(file)) {
        continue;
      }

      String reportedStatus;
      // The line right after a header is its status word; text that ends after the header leaves
      // INCOMPLETE.
      if (lines.hasNext()) {
        reportedStatus = (String) lines.next();
      } else {
        reportedStatus = "INCOMPLETE";
      }

      // Status stays INCOMPLETE unless an END line closes the block, even if data lines were read.
      String status = "INCOMPLETE";
      StringBuilder data = new StringBuilder();
      boolean ended = false;
      while (lines.hasNext()) {
        String dataLine = (String) lines.next();
        if (Equality.areEqual(dataLine, "END")) {
          ended = true;
          break;
        }
        // Whole lines are appended until about 262144 characters are held. A full 131072-byte tail
        // needs roughly 175000 base64 characters, so it fits under the cap.
        if (data.length() < 262144) {
          data.append(dataLine);
        }
      }

      if (ended) {
        // A recognized status word counts only once END is seen; any other word becomes
        // INVALID_STATUS.
        if (ListUtils.listOf("DATA", "MISSING", "SYMLINK_SKIPPED", "UNREADABLE").contains(reportedStatus)) {
          status = reportedStatus;
        } else {
          status = "INVALID_STATUS";
        }
      }

      if (ended && Equality.areEqual(reportedStatus, "DATA")) {
        Object decoded;
        try {
          // Base64.decode throws on malformed input. Catching the error into a Failure records a
          // status for this file instead of aborting the whole parse.
          decoded = Base64.decode(data.toString(), Base64.DEFAULT);
        } catch (Throwable e) {
          decoded = new Failure(e);
        }

        if (!(decoded instanceof Failure)) {
          byte[] bytes = (byte[]) decoded;
          // Decoded data over 131072 bytes, the script's tail size, is dropped and marked
          // OVERSIZED.
          if (bytes.length <= 131072) {
            entries.put("module/" + file, bytes);
          } else {
            status = "OVERSIZED";
          }
        }

        if (Result.exceptionOrNull(decoded) != null) {
          status = "INVALID_ENCODING";
        }
      }

      // Any status outside the four normal outcomes, such as INCOMPLETE or OVERSIZED, makes the
      // overall result partial.
      if (!ListUtils.listOf("DATA", "MISSING", "SYMLINK_SKIPPED", "UNREADABLE").contains(status)) {
        hasProblem = true;
      }

      files.put((new JSONObject()).put("file", file).put("status", status));
    }

    // Expected paths that never got an accepted header are listed as NOT_REPORTED.
    Iterator dirNames = MODULE_DIRS.keySet().iterator();

    while (dirNames.hasNext()) {
      String dir = (String) dirNames.next();
      Iterator fileNames = COLLECTION_FILES.iterator();

      while (fileNames.hasNext()) {
        String path = dir + "/" + fileNames.next();
        if (!reported.contains(path)) {
          files.put((new JSONObject()).put("file", path).put("status", "NOT_REPORTED"));
        }
      }
    }

    JSONObject manifest = (new JSONObject()).put("files", files);
    String overall;
    // reported holds only known paths, so a size of 2 × 8 = 16 means every expected file was seen.
    if (!hasProblem && reported.size() == MODULE_DIRS.size() * COLLECTION_FILES.size()) {
      overall = "complete";
    } else {
      overall = "partial";
    }

    String json = manifest.put("status", overall).put("maxBytesPerFile", 131072).put("content", "每份文件保留末尾 128 KiB；pending 为待重启更新目录，不代表已生效").toString(2);
    byte[] bytes = json.getBytes(Charsets.UTF_8);
    entries.put("module/collection.json", bytes);
    return entries;
  }

  /** Builds a root shell script that prints each module file's status and, if readable, its tail as base64. */
  public static String buildScript() {
    // Exits with 43 when not running as uid 0 and with 46 when base64 or tail is missing, before
    // any file is read.
    StringBuilder builder = new StringBuilder("[ \"$(id -u)\" = 0 ] || exit 43\ncommand -v base64 >/dev/null && command -v tail >/dev/null || exit 46\n");
    MODULE_DIRS.forEach((name, path) -> {
      COLLECTION_FILES.forEach((file) -> {
        String target = path + "/" + file;
        builder.append("printf '%s\\n' 'FILE " + name + "/" + file + "'\n");
        // The symlink test comes first, so a symlinked file is reported as SYMLINK_SKIPPED and
        // never read.
        builder.append("if [ -L '" + target + "' ]; then echo SYMLINK_SKIPPED; elif [ ! -e '" + target + "' ]; then echo MISSING; elif [ ! -f '" + target + "' ] || [ ! -r '" + target + "' ]; then echo UNREADABLE; else\n");
        // The parser concatenates the base64 lines up to END, so line wrapping by base64 does not
        // matter.
        builder.append("echo DATA; tail -c 131072 '" + target + "' | base64; fi\necho END\n");
      });
    });
    return builder.toString();
  }
}
