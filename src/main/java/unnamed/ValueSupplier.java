package unnamed;

import java.io.File;

/** The id of the current boot, or null when the kernel does not tell it. */
public final class ValueSupplier implements NoArgFunction {
    @Override
    public final Object invoke() {
        try {
            return FileUtils.readText(new File("/proc/sys/kernel/random/boot_id")).trim();
        } catch (Exception unreadable) {
            return null;
        }
    }
}
