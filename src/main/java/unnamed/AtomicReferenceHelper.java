package unnamed;

/**
 * Emulates compare-and-set by locking the node. Each cas method swaps its field only if the
 * current value is the same reference as the expected one.
 */
public final class AtomicReferenceHelper
extends ReferenceUpdater {
  @Override
  public final void setThread(Waiter waiter, Thread thread) {
    waiter.thread = thread;
  }

  @Override
  public final boolean casState(Node node, NotifyState notifyState) {
    // On a match the state always becomes CLEARED, whatever the expected value was.
    NotifyState cleared = NotifyState.CLEARED;
    synchronized (node) {
      if (node.notifyState != notifyState) {
        return false;
      }
      node.notifyState = cleared;
    }
    return true;
  }

  @Override
  public final boolean casValue(Node node, Object object, Object object2) {
    synchronized (node) {
      if (node.value != object) {
        return false;
      }
      node.value = object2;
    }
    return true;
  }

  @Override
  public final boolean casHead(Node node, Waiter waiter, Waiter waiter2) {
    synchronized (node) {
      if (node.waiters != waiter) {
        return false;
      }
      node.waiters = waiter2;
    }
    return true;
  }

  @Override
  public final void setNext(Waiter waiter, Waiter waiter2) {
    // The plain write takes no lock, unlike the cas methods.
    waiter.next = waiter2;
  }
}
