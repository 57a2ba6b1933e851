/*
 * Walks a NodeList from its head along next links, returning each ListNode, and as a Callback
 * moves its position back when told about its current node.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends Callback implements Iterator {
    public ListNode current;
    public final NodeList list;
    /**
     * While true, next() returns the list head instead of following current.
     */
    public boolean atStart = true;

    public NodeIterator(NodeList list) {
        this.list = list;
    }

    @Override
    public final void call(ListNode node) {
        // Stepping back to previous, or to the start if there is none, makes the next call to
        // next() yield whatever follows that position.
        if (node == this.current) {
            this.current = node.previous;
            this.atStart = this.current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.atStart) {
            return this.list.head != null;
        }
        ListNode node = this.current;
        return (node == null || node.next == null) ? false : true;
    }

    @Override
    public final Object next() {
        if (this.atStart) {
            this.atStart = false;
            this.current = this.list.head;
        } else {
            ListNode node = this.current;
            this.current = node != null ? node.next : null;
        }
        return this.current;
    }
}
