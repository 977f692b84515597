/*
 * Keeps per-account sync bookkeeping in a local SQLite database: the remote file each local uri
 * maps to, where an interrupted upload stopped, and a fingerprint per folder. Every table is keyed
 * by account_scope plus uri, so several accounts share one database file without reading each
 * other's rows. The Android open helper calls onCreate on a fresh install and onUpgrade when the
 * stored version is older than the one passed to the constructor. The query and write methods open
 * the database lazily through getReadableDatabase or getWritableDatabase.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Objects;

import kotlin.io.CloseableKt;

public final class SyncDatabase extends SQLiteOpenHelper {
    /**
     * Order matters: querySyncFile reads cursor columns by position, with index 0 as uri through
     * index 6 as remote_version, so reordering this array breaks every read.
     */
    public static final String[] SYNC_FILE_COLUMNS = {"uri", "remote_id", "remote_path", "size", "modified", "last_synced_sha", "remote_version"};

    public SyncDatabase(Context context) {
        // The application context is used, so the helper does not keep the caller's context;
        // raising the version number is what makes onUpgrade run on existing installs.
        super(context.getApplicationContext(), "brilatro_sync.db", null, 5);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per uri within each account scope, so a second
        // write for the same scope and uri is a key conflict that the insert methods settle
        // through their conflict flag.
        db.execSQL("CREATE TABLE sync_files (\n    account_scope TEXT NOT NULL,\n    uri TEXT NOT NULL,\n    remote_id INTEGER NOT NULL,\n    remote_path TEXT NOT NULL,\n    size INTEGER NOT NULL,\n    modified INTEGER NOT NULL,\n    last_synced_sha TEXT NOT NULL,\n    remote_version INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL,\n    PRIMARY KEY (account_scope, uri)\n)");
        // Serves findUriByRemoteId, which filters on these same two columns.
        db.execSQL("CREATE INDEX sync_files_account_remote_id ON sync_files(account_scope, remote_id)");
        db.execSQL("CREATE TABLE upload_resume (\n    account_scope TEXT NOT NULL,\n    uri TEXT NOT NULL,\n    upload_id INTEGER NOT NULL,\n    offset INTEGER NOT NULL,\n    size INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL,\n    PRIMARY KEY (account_scope, uri)\n)");
        db.execSQL("CREATE TABLE folder_snapshots (\n    account_scope TEXT NOT NULL,\n    uri TEXT NOT NULL,\n    fingerprint TEXT NOT NULL,\n    updated_at INTEGER NOT NULL,\n    PRIMARY KEY (account_scope, uri)\n)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative. A version 2 database drops sync_files and reruns onCreate, which
        // also builds the other two tables, so the later IF NOT EXISTS steps do nothing; a version
        // 3 database keeps its sync_files rows and gains both newer tables.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS sync_files");
            onCreate(db);
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS upload_resume (\n    account_scope TEXT NOT NULL,\n    uri TEXT NOT NULL,\n    upload_id INTEGER NOT NULL,\n    offset INTEGER NOT NULL,\n    size INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL,\n    PRIMARY KEY (account_scope, uri)\n)");
        }
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS folder_snapshots (\n    account_scope TEXT NOT NULL,\n    uri TEXT NOT NULL,\n    fingerprint TEXT NOT NULL,\n    updated_at INTEGER NOT NULL,\n    PRIMARY KEY (account_scope, uri)\n)");
        }
    }

    public final CachedSyncFile querySyncFile(String storageScope, String uri) throws IOException {
        Cursor cursorQuery = getReadableDatabase().query("sync_files", SYNC_FILE_COLUMNS, "account_scope = ? AND uri = ?", new String[]{storageScope, uri}, null, null, null, "1");
        CachedSyncFile cachedSyncFile;
        try {
            Cursor cursor = cursorQuery;
            if (!cursor.moveToFirst()) {
                cachedSyncFile = null;
            } else {
                // The text columns are declared NOT NULL, and requireNonNull turns any null that
                // still appears into an immediate exception instead of a partly filled entry.
                cachedSyncFile = new CachedSyncFile(Objects.requireNonNull(cursor.getString(0)), cursor.getLong(1), Objects.requireNonNull(cursor.getString(2)), cursor.getLong(3), cursor.getLong(4), Objects.requireNonNull(cursor.getString(5)), cursor.getLong(6));
            }
        } catch (Throwable e) {
            // On failure the cursor is closed with the error attached and the error is rethrown;
            // the normal path closes it after the try.
            CloseableKt.closeFinally(cursorQuery, e);
            throw e;
        }
        cursorQuery.close();
        return cachedSyncFile;
    }

    public final String findUriByRemoteId(String storageScope, long remoteId) throws IOException {
        // If several uris in one scope carry the same remote id, the most recently written row
        // wins, because rows are sorted by updated_at descending and only one is taken.
        Cursor cursorQuery = getReadableDatabase().query("sync_files", new String[]{"uri"}, "account_scope = ? AND remote_id = ?", new String[]{storageScope, String.valueOf(remoteId)}, null, null, "updated_at DESC", "1");
        String string;
        try {
            string = cursorQuery.moveToFirst() ? cursorQuery.getString(0) : null;
        } catch (Throwable e) {
            CloseableKt.closeFinally(cursorQuery, e);
            throw e;
        }
        cursorQuery.close();
        return string;
    }

    public final void insertSyncFile(String storageScope, String uri, long remoteId, String remotePath, long size, long modified, String lastSyncedSha, long remoteVersion) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_scope", storageScope);
        contentValues.put("uri", uri);
        contentValues.put("remote_id", Long.valueOf(remoteId));
        contentValues.put("remote_path", remotePath);
        contentValues.put("size", Long.valueOf(size));
        contentValues.put("modified", Long.valueOf(modified));
        contentValues.put("last_synced_sha", lastSyncedSha);
        contentValues.put("remote_version", Long.valueOf(remoteVersion));
        // updated_at is stamped from the wall clock on every write, which gives findUriByRemoteId
        // its ordering.
        contentValues.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insertWithOnConflict("sync_files", null, contentValues, 5);
    }

    public final void insertUploadResume(String storageScope, String uri, long uploadId, long offset, long size) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_scope", storageScope);
        contentValues.put("uri", uri);
        contentValues.put("upload_id", Long.valueOf(uploadId));
        contentValues.put("offset", Long.valueOf(offset));
        contentValues.put("size", Long.valueOf(size));
        contentValues.put("updated_at", Long.valueOf(System.currentTimeMillis()));
        getWritableDatabase().insertWithOnConflict("upload_resume", null, contentValues, 5);
    }

    public final void deleteSyncFile(String storageScope, String uri) {
        // Deleting a pair that has no row changes nothing and raises no error.
        getWritableDatabase().delete("sync_files", "account_scope = ? AND uri = ?", new String[]{storageScope, uri});
    }

    public final CachedSyncFolder queryFolderSnapshot(String storageScope, String uri) {
        Cursor cursorQuery = getReadableDatabase().query("folder_snapshots", new String[]{"uri", "fingerprint", "updated_at"}, "account_scope = ? AND uri = ?", new String[]{storageScope, uri}, null, null, null, "1");
        CachedSyncFolder cachedSyncFolder;
        try {
            Cursor cursor = cursorQuery;
            if (!cursor.moveToFirst()) {
                cachedSyncFolder = null;
            } else {
                String string = cursor.getString(0);
                String string2 = cursor.getString(1);
                // The constructor takes updated_at first, then uri and fingerprint; unlike
                // querySyncFile, these strings are passed through without a null check.
                cachedSyncFolder = new CachedSyncFolder(cursor.getLong(2), string, string2);
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(cursorQuery, e);
            throw e;
        }
        cursorQuery.close();
        return cachedSyncFolder;
    }
}
