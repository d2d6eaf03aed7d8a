/*
 * Stand-in for the device's Google services settings provider
 * (content://com.google.android.gsf.gservices), part of the device: it answers each key asked for
 * in the selection arguments with the value it was given, as key/value rows.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GservicesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.google.android.gsf.gservices";

    private final Map<String, String> mValues = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (String key : selectionArgs) {
            if (mValues.containsKey(key)) {
                cursor.addRow(new Object[]{key, mValues.get(key)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
