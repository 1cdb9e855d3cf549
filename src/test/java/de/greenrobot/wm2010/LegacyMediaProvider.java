/*
 * Keeps inserted rows in memory for a test to read back through rows. Each insert returns the base
 * URI with the row's 1-based position as id, and getType maps that id back to the row's MIME type.
 * delete clears matching rows in place, so the list size and the ids given out stay unchanged.
 */
package de.greenrobot.wm2010;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider as an app with legacy storage sees it: it takes rows with their
 * file path (_data) and deletes none where none match. Robolectric's own refuses both.
 */
public class LegacyMediaProvider extends ContentProvider {
    /**
     * Read directly by tests; cleared rows stay as empty entries.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's values leave the row as inserted.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (ContentValues row : rows) {
            // Matches only selectionArgs[0] against _data; the selection text is not read.
            if (selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                row.clear();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Id 1 maps to rows.get(0).
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
