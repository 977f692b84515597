/*
 * Puts three orderings under one Comparator class selected by mode: map entries by key ignoring
 * case, triples by their second value descending, and files by modification time descending.
 */
package app.sync;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0: {
                Map.Entry entry = (Map.Entry) obj2;
                Locale locale = Locale.ROOT;
                // Lowercasing with Locale.ROOT keeps the order the same under every default
                // locale. Keys that differ only in case compare as 0.
                String lowerCase = ((String) ((Map.Entry) obj).getKey()).toLowerCase(locale);
                String lowerCase2 = ((String) entry.getKey()).toLowerCase(locale);
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            }
            case 1:
                // Descending by the second value
                return ComparisonsKt.compareValues((Comparable) ((Triple) obj2).getSecond(), (Comparable) ((Triple) obj).getSecond());
            default:
                // Newest files first
                return ComparisonsKt.compareValues(((File) obj2).lastModified(), ((File) obj).lastModified());
        }
    }
}
