package app.sync;

import java.util.Comparator;
import java.util.Locale;

import tuple.ValueTriple;
import util.MathUtils;

/**
 * Mode 0 wraps another TieBreakComparator, other modes a SortComparator; ties fall through to a
 * secondary key.
 */
public final class TieBreakComparator implements Comparator {
    public final int mode;
    public final Comparator base;

    public TieBreakComparator(Comparator base, int mode) {
        this.mode = mode;
        this.base = base;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                // The cast requires the base passed for mode 0 to be a TieBreakComparator.
                int result = ((TieBreakComparator) this.base).compare(obj, obj2);
                if (result != 0) {
                    return result;
                }
                Locale locale = Locale.ROOT;
                String lowerCase = ((String) ((ValueTriple) obj).first).toLowerCase(locale);
                String lowerCase2 = ((String) ((ValueTriple) obj2).first).toLowerCase(locale);
                return MathUtils.compare(lowerCase, lowerCase2);
            }
            default: {
                int result = ((SortComparator) this.base).compare(obj, obj2);
                // Ties are broken by the third value, descending.
                return result != 0 ? result : MathUtils.compare(((ValueTriple) obj2).third, ((ValueTriple) obj).third);
            }
        }
    }
}
