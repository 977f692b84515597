/*
 * Holds one signed-in account's server address, raw token and two derived fingerprints as an
 * immutable value. Callers can compare two snapshots to tell whether the server, the session or
 * the account scope changed. Equality and hashing take in all four fields.
 */
package app.sync;

import java.util.Objects;

import util.HashUtils;

public final class SyncAccountSnapshot {
    public final String server;
    public final String sessionFingerprint;
    public final String storageScope;
    public final String token;

    /**
     * Parameters come in the order server, token, fingerprint, scope, which differs from the field
     * order; loadAccountSnapshot in SyncHelper passes them in this order.
     */
    public SyncAccountSnapshot(String server, String token, String sessionFingerprint, String storageScope) {
        this.server = server;
        this.token = token;
        this.sessionFingerprint = sessionFingerprint;
        this.storageScope = storageScope;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SyncAccountSnapshot)) {
            return false;
        }
        SyncAccountSnapshot syncAccountSnapshot = (SyncAccountSnapshot) other;
        // Only server is compared null-tolerantly; the other three fields are dereferenced
        // directly, so a null token, fingerprint or scope on this side throws here.
        return Objects.equals(this.server, syncAccountSnapshot.server) && this.token.equals(syncAccountSnapshot.token) && this.sessionFingerprint.equals(syncAccountSnapshot.sessionFingerprint) && this.storageScope.equals(syncAccountSnapshot.storageScope);
    }

    @Override
    public int hashCode() {
        int serverHash = this.server.hashCode() * 31;
        // Folds each field's hash into the running value
        int tokenHash = HashUtils.combine(this.token, serverHash, 31);
        int fingerprintHash = HashUtils.combine(this.sessionFingerprint, tokenHash, 31);
        return this.storageScope.hashCode() + fingerprintHash;
    }

    @Override
    public String toString() {
        return "SyncAccountSnapshot(server=" + this.server + ", token=" + this.token + ", sessionFingerprint=" + this.sessionFingerprint + ", storageScope=" + this.storageScope + ')';
    }
}
