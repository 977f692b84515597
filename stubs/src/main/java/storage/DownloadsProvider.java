package storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OS's MediaStore downloads, which Robolectric does not hold: keeps each inserted
 * row and writes its bytes to relative_path/_display_name on the external storage. The host
 * registers it.
 */
public final class DownloadsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_display_name", "mime_type", "relative_path", "is_pending"};

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    public static ProviderInfo info() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        info.exported = true;
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        file(row).delete();
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = file(row);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new FileNotFoundException("Cannot create " + file.getParentFile());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // Every row that is kept, in insertion order.
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            ContentValues values = row.getValue();
            cursor.addRow(new Object[]{row.getKey(), values.getAsString("_display_name"), values.getAsString("mime_type"),
                    values.getAsString("relative_path"), values.getAsInteger("is_pending")});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static File file(ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path")), row.getAsString("_display_name"));
    }
}
