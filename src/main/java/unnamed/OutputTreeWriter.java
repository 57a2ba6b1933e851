package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Moves the engine's pending captures into the output tree that the user chose (a file URI of the
 * app's data folder, see StorageUtils.setupOutputTree), at most batchSize files a call.
 */
public final class OutputTreeWriter {
    public final Context context;
    public final Uri tree;
    public final int batchSize;
    public final boolean overwrite;
    public File directory;

    public OutputTreeWriter(Context context, Uri tree, int batchSize, boolean overwrite) {
        this.context = context;
        this.tree = tree;
        this.batchSize = batchSize;
        this.overwrite = overwrite;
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
        for (File file : Arrays.copyOf(files, Math.min(files.length, batchSize))) {
            File target = new File(directory, file.getName());
            for (int copy = 1; target.exists() && !overwrite; copy++) {
                target = new File(directory, copy + "-" + file.getName());
            }
            if (overwrite) {
                target.delete();
            }
            StorageUtils.writeAtomically(target, new ProbeAction(2, Files.readAllBytes(file.toPath())));
            file.delete();
            onSaved.invoke();
        }
    }

    /** Drops the resolved folder; the next export checks the tree again. */
    public final synchronized void release() {
        directory = null;
    }
}
