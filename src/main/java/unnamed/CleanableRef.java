/*
 * Reference-counted handle whose packed atomic counter decides when it can be cleaned.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class CleanableRef extends CleanableBase implements Disposable {
  /**
   * newUpdater looks up the volatile int field by this exact name, so renaming the field fails at
   * class initialization.
   */
  public static final AtomicIntegerFieldUpdater updater = AtomicIntegerFieldUpdater.newUpdater(CleanableRef.class, "cleanedAndPointers$volatile");
  public final long pointer;
  // Pointer count in the upper 16 bits, cleaned count in the lower bits.
  private volatile int cleanedAndPointers$volatile;

  public CleanableRef(long l, ReferenceQueueHolder referenceQueueHolder, int n) {
    super(referenceQueueHolder);
    this.pointer = l;
    // The initial pointer count is n and the low part starts at zero; e.g. n=2 gives 131072.
    this.cleanedAndPointers$volatile = n << 16;
  }

  public abstract void dispose(int slot, CleanupAction action);

  @Override
  public final boolean isCleanable() {
    return updater.get(this) == this.unreferencedState() && this.getNext() != null;
  }

  public abstract int unreferencedState();

  public final boolean release() {
    // Subtracting 65536 drops one from the upper pointer count.
    return updater.addAndGet(this, -65536) == this.unreferencedState() && this.getNext() != null;
  }

  public final void retain() {
    // Adds one to the low part, and the instance is removed when the whole counter reaches
    // ThresholdConstants.SLOT_COUNT.
    if (updater.incrementAndGet(this) == ThresholdConstants.SLOT_COUNT) {
      this.remove();
    }
  }

  public final boolean tryRetain() {
    int current;
    do {
      current = updater.get(this);
      if (current == this.unreferencedState() && this.getNext() != null) {
        return false;
      }
    } while (!updater.compareAndSet(this, current, 65536 + current));
    return true;
  }
}
