/*
 * Computes a value on the first request and caches it, with double-checked locking on a volatile
 * field so later reads skip the lock.
 */
package unnamed;

import java.io.Serializable;

public final class LazyValue implements Serializable {
    public ValueSupplier initializer;
    public final Object lock;
    public volatile Object value = Sentinels.UNINITIALIZED;

    public LazyValue(ValueSupplier initializer) {
        this.initializer = initializer;
        this.lock = this;
    }

    public final Object getValue() {
        Object result;
        Object current = this.value;
        if (current != Sentinels.UNINITIALIZED) {
            return current;
        }
        // Checked again under the lock because another thread may have stored the value after the
        // unlocked read.
        synchronized (this.lock) {
            Object latest = this.value;
            if (latest == Sentinels.UNINITIALIZED) {
                ValueSupplier supplier = this.initializer;
                supplier.getClass();
                // If get() throws, value stays UNINITIALIZED and the supplier is kept, so the next
                // call retries.
                latest = supplier.get();
                this.value = latest;
                this.initializer = null;
            }
            result = latest;
        }
        return result;
    }

    @Override
    public final String toString() {
        // Tests the sentinel first, so toString never triggers initialization.
        return this.value != Sentinels.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
