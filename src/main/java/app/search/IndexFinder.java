/*
 * Implements a two-argument search over a CharSequence and a start index. It returns the earliest
 * position where any configured search value occurs, paired with the length of the match, or null
 * when nothing is found. The mode field decides how searchValues is read: mode 0 treats it as a
 * List of String candidates, and any other mode treats it as a char array. Both modes scan forward
 * from the start index and stop at the first position where some candidate fits, so an earlier
 * position always wins over a longer candidate.
 */
package app.search;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class IndexFinder implements Function2 {
    /**
     * Selects the branch in invoke: 0 means string candidates, and every other value means
     * characters.
     */
    public final int mode;
    /**
     * Must be a List of String when mode is 0 and a char[] otherwise; a mismatch fails with
     * ClassCastException at the cast in invoke.
     */
    public final Object searchValues;

    public IndexFinder(Object searchValues, int mode) {
        this.mode = mode;
        this.searchValues = searchValues;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                // Finds the first of the given strings and returns (index, match length)
                List candidates = (List) this.searchValues;
                CharSequence text = (CharSequence) obj;
                int startIndex = (Integer) obj2;
                // Forces a NullPointerException for null text before any search starts.
                text.getClass();
                Pair result = null;
                Pair match;
                // Only a one-element list takes the indexOf shortcut. An empty list falls to the
                // position scan, finds nothing there and yields null.
                if (candidates.size() == 1) {
                    int count = candidates.size();
                    if (count == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (count != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String candidate = (String) candidates.get(0);
                    // The search is case-sensitive.
                    int index = StringsKt.indexOf(text, candidate, startIndex, false);
                    if (index >= 0) {
                        match = new Pair(Integer.valueOf(index), candidate);
                    } else {
                        match = null;
                    }
                } else {
                    // Negative start indices are clamped to zero so the scan begins at the first
                    // character.
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    // The range runs to text.length() inclusive, so the last position tried is the
                    // end of the text, where only an empty candidate can match.
                    IntRange range = new IntRange(startIndex, text.length());
                    boolean isString = text instanceof String;
                    int lastIndex = range.getLast();
                    match = null;
                    // Strings use String.regionMatches directly; other CharSequences go through
                    // StringsKt with the same case-sensitive comparison.
                    if (isString) {
                        if (startIndex <= lastIndex) {
                            // At each position the candidates are tried in list order, and the
                            // first that fits is taken even if a later one is longer. For example,
                            // candidates ["a", "ab"] on "xab" from 0 match "a" at position 1,
                            // giving (1, 1).
                            while (true) {
                                String found = null;
                                Iterator iterator = candidates.iterator();
                                while (iterator.hasNext()) {
                                    String candidate = (String) iterator.next();
                                    if (candidate.regionMatches(0, (String) text, startIndex, candidate.length())) {
                                        found = candidate;
                                        break;
                                    }
                                }
                                if (found != null) {
                                    match = new Pair(Integer.valueOf(startIndex), found);
                                    break;
                                }
                                if (startIndex == lastIndex) {
                                    break;
                                }
                                startIndex++;
                            }
                        }
                    } else {
                        // Same scan as the String branch, but StringsKt.regionMatches works on any
                        // CharSequence, such as a StringBuilder.
                        if (startIndex <= lastIndex) {
                            while (true) {
                                String found = null;
                                Iterator iterator = candidates.iterator();
                                while (iterator.hasNext()) {
                                    String candidate = (String) iterator.next();
                                    if (StringsKt.regionMatches(candidate, 0, text, startIndex, candidate.length(), false)) {
                                        found = candidate;
                                        break;
                                    }
                                }
                                if (found != null) {
                                    match = new Pair(Integer.valueOf(startIndex), found);
                                    break;
                                }
                                if (startIndex == lastIndex) {
                                    break;
                                }
                                startIndex++;
                            }
                        }
                    }
                }
                // Converts (index, candidate) into (index, candidate length), so (1, "a") becomes
                // (1, 1), the span of the match.
                if (match != null) {
                    result = new Pair(match.getFirst(), Integer.valueOf(((String) match.getSecond()).length()));
                }
                return result;
            }
            default: {
                // Finds the first of the given characters and returns (index, 1)
                char[] chars = (char[]) this.searchValues;
                CharSequence text = (CharSequence) obj;
                int startIndex = (Integer) obj2;
                text.getClass();
                int index;
                // The String.indexOf path is used only for a single character on a String. Every
                // other case, including an empty char array, goes through the manual scan, which
                // finds nothing for an empty array.
                if (chars.length != 1 || !(text instanceof String)) {
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    Integer fromIndex = null;
                    // Unlike the string mode, the last position tried here is length - 1, because
                    // a character must exist to be compared. For empty text the loop never runs
                    // and the index is -1.
                    int lastIndex = text.length() - 1;
                    if (startIndex <= lastIndex) {
                        while (true) {
                            char current = text.charAt(startIndex);
                            boolean matches = false;
                            for (char candidate : chars) {
                                // The false flag keeps the comparison case-sensitive.
                                if (CharsKt.equals(candidate, current, false)) {
                                    matches = true;
                                    break;
                                }
                            }
                            if (matches) {
                                fromIndex = Integer.valueOf(startIndex);
                                break;
                            }
                            if (startIndex == lastIndex) {
                                break;
                            }
                            startIndex++;
                        }
                    }
                    index = fromIndex != null ? fromIndex.intValue() : -1;
                } else {
                    char single = ArraysKt.single(chars);
                    // String.indexOf treats a negative start index as zero, matching the clamp in
                    // the other branch.
                    index = ((String) text).indexOf(single, startIndex);
                }
                if (index < 0) {
                    return null;
                }
                // Example: chars [',', ';'] on "a;b,c" from 0 stop at position 1, giving (1, 1).
                return new Pair(Integer.valueOf(index), Integer.valueOf(1));
            }
        }
    }
}
