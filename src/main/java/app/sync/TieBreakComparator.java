/*
 * Extends a base comparator with a second key that is consulted only when the base reports a tie.
 * Mode 0 expects a TieBreakComparator base and breaks ties by the triples' first value, lowercased
 * with Locale.ROOT, ascending. Any other mode expects a SortComparator base and breaks ties by the
 * third value, descending.
 */
package app.sync;

import java.util.Comparator;
import java.util.Locale;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class TieBreakComparator implements Comparator {
    public final int mode;
    /**
     * Cast to TieBreakComparator in mode 0 and to SortComparator otherwise, so passing the other
     * kind throws ClassCastException.
     */
    public final Comparator base;

    public TieBreakComparator(Comparator base, int mode) {
        this.mode = mode;
        this.base = base;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                int result = ((TieBreakComparator) this.base).compare(obj, obj2);
                if (result != 0) {
                    return result;
                }
                Locale locale = Locale.ROOT;
                String lowerCase = ((String) ((Triple) obj).getFirst()).toLowerCase(locale);
                String lowerCase2 = ((String) ((Triple) obj2).getFirst()).toLowerCase(locale);
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            }
            default: {
                int result = ((SortComparator) this.base).compare(obj, obj2);
                // Comparing obj2 before obj reverses the order: with the base tied, triples with
                // third values 5 and 9 put the 9 first.
                return result != 0 ? result : ComparisonsKt.compareValues((Comparable) ((Triple) obj2).getThird(), (Comparable) ((Triple) obj).getThird());
            }
        }
    }
}
