package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import kotlin.io.FilesKt;

/**
 * Moves the engine's pending captures into the output tree that the user chose (a file URI of the
 * app's data folder, see StorageUtils.setupOutputTree), never overwriting a file there.
 */
public final class OutputTreeWriter {
    public final Context context;
    public final Uri tree;
    public File directory;

    public OutputTreeWriter(Context context, Uri tree) {
        this.context = context;
        this.tree = tree;
    }

    /** Whether the tree can be written now. */
    public final boolean probe() {
        try {
            return StorageUtils.checkWritableDataDir(context, tree) != null;
        } catch (Exception unavailable) {
            return false;
        }
    }

    /** Moves pending files into the tree under a free name and calls onSaved once per file saved. */
    public final synchronized void exportPending(File pending, NoArgFunction onSaved) throws Exception {
        File[] files = pending.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }
        if (directory == null) {
            directory = StorageUtils.checkWritableDataDir(context, tree);
        }
        Arrays.sort(files);
        for (File file : files) {
            File target = new File(directory, file.getName());
            for (int copy = 1; target.exists(); copy++) {
                target = new File(directory, copy + "-" + file.getName());
            }
            StorageUtils.writeAtomically(target, new PayloadWriter(2, FilesKt.readBytes(file)));
            file.delete();
            onSaved.invoke();
        }
    }

    /** Drops the resolved folder; the next export checks the tree again. */
    public final synchronized void release() {
        directory = null;
    }
}
