/*
 * Holds seven immutable values describing one synced file and gives them value semantics: two
 * instances are equal, hash alike and print alike exactly when all seven fields match.
 */
package app.sync;

import util.HashUtils;

public final class CachedSyncFile {
    public final String uri;
    public final long remoteId;
    public final String remotePath;
    public final long size;
    public final long modified;
    public final String lastSyncedSha;
    public final long remoteVersion;

    public CachedSyncFile(String uri, long remoteId, String remotePath, long size, long modified, String lastSyncedSha, long remoteVersion) {
        this.uri = uri;
        this.remoteId = remoteId;
        this.remotePath = remotePath;
        this.size = size;
        this.modified = modified;
        this.lastSyncedSha = lastSyncedSha;
        this.remoteVersion = remoteVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CachedSyncFile) {
                CachedSyncFile other = (CachedSyncFile) obj;
                // Every field takes part, so a change in any one, such as a new remoteVersion,
                // makes the records differ. The string fields are dereferenced on this side, so a
                // null uri, remotePath or lastSyncedSha throws NullPointerException here.
                return this.uri.equals(other.uri) && this.remoteId == other.remoteId && this.remotePath.equals(other.remotePath) && this.size == other.size && this.modified == other.modified && this.lastSyncedSha.equals(other.lastSyncedSha) && this.remoteVersion == other.remoteVersion;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, adding each hash and
        // multiplying before the next. remotePath and lastSyncedSha go through HashUtils.combine,
        // and the last field is added without a final multiply, so the hash covers the same seven
        // fields as equals.
        int result = this.uri.hashCode() * 31;
        result = (Long.hashCode(this.remoteId) + result) * 31;
        result = HashUtils.combine(this.remotePath, result, 31);
        result = (Long.hashCode(this.size) + result) * 31;
        result = (Long.hashCode(this.modified) + result) * 31;
        result = HashUtils.combine(this.lastSyncedSha, result, 31);
        return Long.hashCode(this.remoteVersion) + result;
    }

    @Override
    public final String toString() {
        return "CachedSyncFile(uri=" + this.uri + ", remoteId=" + this.remoteId + ", remotePath=" + this.remotePath + ", size=" + this.size + ", modified=" + this.modified + ", lastSyncedSha=" + this.lastSyncedSha + ", remoteVersion=" + this.remoteVersion + ")";
    }
}
