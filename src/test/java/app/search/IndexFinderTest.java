/*
 * Tests IndexFinder, whose invoke(text, start) gives a Pair of the first match's index and length,
 * or null when nothing matches. Mode 0 searches a list of strings and mode 1 an array of chars,
 * and any CharSequence can be searched.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import kotlin.Pair;

import org.junit.Test;

public class IndexFinderTest {
    private static Object strings(CharSequence text, int start, String... candidates) {
        return new IndexFinder(Arrays.asList(candidates), 0).invoke(text, start);
    }

    private static Object chars(CharSequence text, int start, char... candidates) {
        return new IndexFinder(candidates, 1).invoke(text, start);
    }

    @Test
    public void firstOfSeveralStringsFromAnIndex() {
        assertEquals(new Pair<>(2, 2), strings("xxabyycd", 0, "cd", "ab"));
        // From index 3 the ab at 2 is passed over, so cd at 6 is found.
        assertEquals(new Pair<>(6, 2), strings("xxabyycd", 3, "cd", "ab"));
        // At one position the first listed string wins, even when a longer one matches too.
        assertEquals(new Pair<>(0, 2), strings("abcdef", 0, "ab", "abc"));
        assertEquals(new Pair<>(0, 3), strings("abcdef", 0, "abc", "ab"));
        // A negative start counts as 0.
        assertEquals(new Pair<>(0, 2), strings("abcdef", -5, "cd", "ab"));
        assertEquals(new Pair<>(1, 1), strings(new StringBuilder("abc"), 0, "c", "b"));
        assertNull(strings("abcdef", 0, "x", "y"));
    }

    @Test
    public void oneStringGoesThroughTheSingleSearch() {
        assertEquals(new Pair<>(6, 2), strings("xxabyycd", 0, "cd"));
        // A single string is also searched from start: in abcdab from 1 the ab at 0 is skipped and
        // the one at 4 found.
        assertEquals(new Pair<>(4, 2), strings("abcdab", 1, "ab"));
        // The cd at 6 lies before index 7, so none is found.
        assertNull(strings("xxabyycd", 7, "cd"));
    }

    @Test
    public void firstOfSeveralCharsFromAnIndex() {
        assertEquals(new Pair<>(5, 1), chars("abcabc", 3, 'c'));
        assertEquals(new Pair<>(1, 1), chars("abcabc", -2, 'x', 'b'));
        assertEquals(new Pair<>(2, 1), chars(new StringBuilder("abc"), 0, 'c'));
        assertNull(chars("abc", 0, 'x', 'y'));
        // The only a, at 0, lies before the start 1.
        assertNull(chars("abc", 1, 'a'));
    }
}
