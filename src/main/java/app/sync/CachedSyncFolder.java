/*
 * Holds an immutable uri, fingerprint and update time for a folder, and compares, hashes and
 * prints all three as a value.
 */
package app.sync;

import util.HashUtils;

public final class CachedSyncFolder {
    public final String uri;
    public final String fingerprint;
    public final long updatedAt;

    /**
     * Takes updatedAt first, unlike the field and toString order, so callers pass the long before
     * the two strings.
     */
    public CachedSyncFolder(long updatedAt, String uri, String fingerprint) {
        this.uri = uri;
        this.fingerprint = fingerprint;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof CachedSyncFolder) && this.uri.equals(((CachedSyncFolder) obj).uri) && this.fingerprint.equals(((CachedSyncFolder) obj).fingerprint) && this.updatedAt == ((CachedSyncFolder) obj).updatedAt;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same fields equals uses: uri times 31, then fingerprint through
        // HashUtils.combine, then updatedAt added last.
        return Long.hashCode(this.updatedAt) + HashUtils.combine(this.fingerprint, this.uri.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "CachedSyncFolder(uri=" + this.uri + ", fingerprint=" + this.fingerprint + ", updatedAt=" + this.updatedAt + ")";
    }
}
