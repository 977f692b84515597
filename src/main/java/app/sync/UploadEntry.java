/*
 * Pairs a relative path with a DocumentFile and treats the pair as a value in equals, hashCode and
 * toString.
 */
package app.sync;

import androidx.documentfile.provider.DocumentFile;

public final class UploadEntry {
    public final String relativePath;
    public final DocumentFile document;

    public UploadEntry(String relativePath, DocumentFile document) {
        this.relativePath = relativePath;
        this.document = document;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Both fields must match; a null relativePath on this side throws
            // NullPointerException.
            return (obj instanceof UploadEntry) && this.relativePath.equals(((UploadEntry) obj).relativePath) && this.document.equals(((UploadEntry) obj).document);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals (path hash times 31 plus the document's hash), so
        // equal entries hash alike.
        return this.document.hashCode() + (this.relativePath.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "UploadEntry(relativePath=" + this.relativePath + ", document=" + this.document + ")";
    }
}
