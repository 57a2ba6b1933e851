package unnamed;

import java.io.File;

/** Kind 0: the id of the current boot, or null when the kernel does not tell it. */
public final class ValueSupplier implements NoArgFunction {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            return FileUtils.readText(new File("/proc/sys/kernel/random/boot_id")).trim();
        } catch (Exception unreadable) {
            return null;
        }
    }
}
