/*
 * Finds the earliest position at or after a start index where any token from a list occurs. It
 * returns a Pair of that index and the matched token's length, or null when nothing matches. A
 * one-token list is searched with a single indexOf call. Longer lists, and an empty list, are
 * scanned one position at a time.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class TokenMatcher implements SearchFunction {
    public final List tokens;

    public TokenMatcher(List tokens) {
        this.tokens = tokens;
    }

    @Override
    public final Object findFirstMatch(Object text, Object start) {
        Pair pair;
        CharSequence charSequence = (CharSequence) text;
        // The arguments must be a CharSequence and an Integer start; otherwise these casts throw
        // ClassCastException.
        int startIndex = (Integer) start;
        List list = this.tokens;
        if (list.size() == 1) {
            int size = list.size();
            if (size == 0) {
                throw new NoSuchElementException("List is empty.");
            }
            if (size != 1) {
                Logger.error("List has more than one element.");
                return null;
            }
            String token = (String) list.get(0);
            int index = StringUtils.indexOf(charSequence, token, startIndex, 4);
            Pair found = null;
            // A negative index from the search means the token was not found, so found stays null.
            if (index >= 0) {
                found = new Pair(Integer.valueOf(index), token);
            }
            pair = found;
        } else {
            // A negative start is clamped to 0. An empty list also takes this branch, tries no
            // candidates and returns null.
            startIndex = startIndex < 0 ? 0 : startIndex;
            MatchRange matchRange = new MatchRange(startIndex, charSequence.length(), 1);
            int last = matchRange.last;
            pair = null;
            if (charSequence instanceof String) {
                if (startIndex <= last) {
                    while (true) {
                        String match = null;
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            String candidate = (String) it.next();
                            // At each position the tokens are tried in list order and the first
                            // match wins. Tokens [ab, a] on text xab from 0 give index 1 and
                            // length 2; the order [a, ab] would give length 1.
                            if (candidate.regionMatches(0, (String) charSequence, startIndex, candidate.length())) {
                                match = candidate;
                                break;
                            }
                        }
                        if (match != null) {
                            pair = new Pair(Integer.valueOf(startIndex), match);
                            break;
                        }
                        if (startIndex == last) {
                            break;
                        }
                        startIndex++;
                    }
                }
            } else {
                // Runs the same scan for other CharSequence types, comparing through the
                // StringUtils helper instead of String.regionMatches.
                if (startIndex <= last) {
                    while (true) {
                        String match = null;
                        Iterator it2 = list.iterator();
                        while (it2.hasNext()) {
                            String candidate = (String) it2.next();
                            if (StringUtils.regionMatches(candidate, charSequence, startIndex, candidate.length(), false)) {
                                match = candidate;
                                break;
                            }
                        }
                        if (match != null) {
                            pair = new Pair(Integer.valueOf(startIndex), match);
                            break;
                        }
                        if (startIndex == last) {
                            break;
                        }
                        startIndex++;
                    }
                }
            }
        }
        if (pair != null) {
            // Keeps the index and replaces the token with its length, so (1, ab) becomes (1, 2).
            return new Pair(pair.first, Integer.valueOf(((String) pair.second).length()));
        }
        return null;
    }
}
