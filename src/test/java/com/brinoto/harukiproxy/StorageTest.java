/*
 * Checks StorageUtils against real files under the app's external files folder. Each test builds
 * folders and files with plain java.nio calls, then checks what StorageUtils accepts, returns or
 * refuses. Refusals are checked as IllegalStateException, mostly by their exact message. The last
 * test also sends a call through AppTestBase's ok and checks the reply map.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import unnamed.PayloadWriter;
import unnamed.StorageUtils;

/** The app's files under its external folder: saves, the output folder, features, zips. */
public class StorageTest extends AppTestBase {
    /**
     * Resolves a path under the same external root that StorageUtils uses, so test files can be
     * compared with the canonical files it returns.
     */
    private File external(String path) {
        return new File(host.app.getExternalFilesDir(null), path);
    }

    @Test
    public void atomicSaveNeverOverwritesAndNeverLeavesAnEmptyFile() throws Exception {
        File directory = StorageUtils.getExternalSubdir(host.app, "harukiproxy-logs");
        File target = new File(directory, "a.zip");
        // The first save creates a.zip; the second save to the same target must throw rather than
        // replace it.
        StorageUtils.writeAtomically(target, new PayloadWriter(2, "first".getBytes(StandardCharsets.UTF_8)));
        IllegalStateException exists = assertThrows(IllegalStateException.class,
                () -> StorageUtils.writeAtomically(target, new PayloadWriter(2, "second".getBytes(StandardCharsets.UTF_8))));
        assertEquals("目标文件已存在，未覆盖", exists.getMessage());
        // The refused save left the first content untouched.
        assertEquals("first", Files.readString(target.toPath()));
        File empty = new File(directory, "b.zip");
        // An empty payload is refused before anything is written.
        assertEquals("保存内容为空", assertThrows(IllegalStateException.class,
                () -> StorageUtils.writeAtomically(empty, new PayloadWriter(2, new byte[0]))).getMessage());
        // Only a.zip remains, so neither refused save left a temporary or empty file in the
        // folder.
        assertEquals(1, directory.list().length);
    }

    @Test
    public void subfoldersAndZipsMustStayInTheirPlace() throws Exception {
        // A name that climbs out of the external folder is refused with the same message as an
        // outside symlink.
        assertEquals("保存目录不能是外部符号链接", assertThrows(IllegalStateException.class,
                () -> StorageUtils.getExternalSubdir(host.app, "../escape")).getMessage());
        StorageUtils.getExternalSubdir(host.app, "harukiproxy-data");
        external("harukiproxy-logs/sub").mkdirs();
        // The files hold only text, since acceptance here depends on folder and extension, not on
        // zip content.
        for (String name : new String[] {"harukiproxy-logs/a.zip", "harukiproxy-data/a.zip", "harukiproxy-logs/sub/a.zip", "harukiproxy-logs/a.txt"}) {
            Files.writeString(external(name).toPath(), "zip");
        }
        // The accepted path comes back as its canonical file.
        assertEquals(external("harukiproxy-logs/a.zip").getCanonicalFile(),
                StorageUtils.validateZipFile(host.activity, external("harukiproxy-logs/a.zip").getPath()));
        // Refused in turn: the wrong folder, a nested folder, the wrong extension, and a missing
        // file.
        for (String refused : new String[] {"harukiproxy-data/a.zip", "harukiproxy-logs/sub/a.zip", "harukiproxy-logs/a.txt", "harukiproxy-logs/none.zip"}) {
            assertThrows(refused, IllegalStateException.class, () -> StorageUtils.validateZipFile(host.activity, external(refused).getPath()));
        }
    }

    @Test
    public void moduleFileIsKeptWhenEqualAndWrittenAnewWhenNot() throws Exception {
        byte[] content = {1, 2, 3};
        File first = StorageUtils.ensureModuleFile(host.app, "core.zip", content);
        assertArrayEquals(content, Files.readAllBytes(first.toPath()));
        // Equal bytes in a different array return the same file, so the check compares content,
        // not identity.
        assertEquals(first, StorageUtils.ensureModuleFile(host.app, "core.zip", content.clone()));
        File second = StorageUtils.ensureModuleFile(host.app, "core.zip", new byte[] {4});
        assertNotEquals(first, second);
        assertTrue(second.getName().matches("core-\\d+\\.zip"));
        assertArrayEquals(content, Files.readAllBytes(first.toPath()));
    }

    @Test
    public void featuresAreUnlockedByTheirMarkerFiles() throws Exception {
        // With no marker folder at all, every feature is locked.
        assertEquals(Map.of("system_proxy", false, "ebpf_probe", false, "direct_certificate", false), StorageUtils.getFeatureStates(host.app));
        external("harukiproxy-features").mkdirs();
        // An empty marker file is enough to unlock its feature.
        Files.writeString(external("harukiproxy-features/ebpf_probe.enabled").toPath(), "");
        // A marker that is a symlink, even to a valid marker, does not unlock system_proxy.
        Files.createSymbolicLink(external("harukiproxy-features/system_proxy.enabled").toPath(), external("harukiproxy-features/ebpf_probe.enabled").toPath());
        assertEquals(Map.of("system_proxy", false, "ebpf_probe", true, "direct_certificate", false), StorageUtils.getFeatureStates(host.app));
    }

    @Test
    public void onlyTheAppsDataFolderIsAnOutputFolder() throws Exception {
        Uri data = Uri.fromFile(StorageUtils.getExternalSubdir(host.app, "harukiproxy-data"));
        // The app's own data folder is accepted and returned as a canonical file.
        assertEquals(external("harukiproxy-data").getCanonicalFile(), StorageUtils.checkWritableDataDir(host.app, data));
        // Any other folder, here the cache folder, is refused.
        assertEquals("兼容保存目录无效，请重新选择", assertThrows(IllegalStateException.class,
                () -> StorageUtils.checkWritableDataDir(host.app, Uri.fromFile(host.app.getCacheDir()))).getMessage());
        // A stored folder that is no longer valid gives the failure reply, with every feature locked.
        host.app.getSharedPreferences("haruki-storage", 0).edit().putString("output_tree", "file:///elsewhere").commit();
        Map reply = (Map) ok("outputDirectory");
        assertEquals(false, reply.get("selected"));
        assertEquals(Map.of("system_proxy", false, "ebpf_probe", false, "direct_certificate", false), reply.get("unlocked"));
        assertEquals("输出目录暂时不可用，请重新选择", reply.get("error"));
        // A failed reply carries no output entry at all, rather than a stale one.
        assertFalse(reply.containsKey("output"));
    }
}
