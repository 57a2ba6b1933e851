/*
 * Splits a string into lines at LF, CR or CR LF and yields each line without its delimiter.
 * hasNext scans ahead and caches where the line ends and how long its delimiter is. next consumes
 * that cache to return the line and move position past the delimiter. An empty string yields one
 * empty line, and a trailing delimiter yields a final empty line.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class LineIterator implements Iterator, KMappedMarker {

    public final CharSequence text;
    /**
     * 0 means the next line is not yet scanned, 1 that it is cached, 2 that the text is exhausted.
     */
    public int state;
    public int position;
    public int lineEnd;
    /**
     * After a scan this holds the delimiter length to skip; -1 marks the last line and makes the
     * following scan end iteration.
     */
    public int nextStart;

    public LineIterator(String text) {
        this.text = text;
    }

    /**
     * Returns `true` if the next line exists, including if it's empty. Otherwise returns `false`.
     * This may be safely called multiple times in a row.
     */
    @Override
    public final boolean hasNext() {
        int nextStart;
        int endIndex;
        int endType = 2;
        if (state != 0) {
            return state == 1;
        }
        nextStart = this.nextStart;
        if (nextStart < 0) {
            state = 2;
            return false;
        }
        endIndex = text.length();
        int index = position;
        while (true) {
            if (index >= text.length()) {
                endType = -1;
                break;
            }
            char it = text.charAt(index);
            if (it != '\n' && it != '\r') {
                index++;
                continue;
            }
            // endType is the delimiter length: 2 for CR LF, 1 for a single CR or LF
            if (it != '\r' || index + 1 >= text.length() || text.charAt(index + 1) != '\n') {
                endType = 1;
            }
            endIndex = index;
            break;
        }

        state = 1;
        this.nextStart = endType;
        lineEnd = endIndex;
        return true;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        state = 0;
        int end = this.lineEnd;
        int start = this.position;
        // For "a\r\nb" the first line ends at 1 with delimiter length 2, so position becomes 3,
        // the index of 'b'.
        this.position = this.nextStart + end;
        return this.text.subSequence(start, end).toString();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
