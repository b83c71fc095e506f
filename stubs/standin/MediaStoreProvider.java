/*
 * Stand-in for the phone's media store (the system provider behind android.provider.MediaStore,
 * authority "media"), which Robolectric does not have. It serves the images table,
 * content://media/external/images/media (MediaStore.Images.Media.EXTERNAL_CONTENT_URI) from an
 * in-memory SQLite database with the columns the app uses: _id, _data, mime_type,
 * bucket_display_name and date_modified (seconds). query/insert/delete take selections with ?
 * arguments as the real provider does.
 * On insert, as the phone's media store does, the columns not given are derived from the file at
 * _data: bucket_display_name is the name of its folder, date_modified its last-modified time.
 * External storage is /storage/emulated/0 on a phone (SnapshotAsyTask's query relies on that
 * path); runs point Robolectric's external storage there.
 *
 * The stubs compile without Robolectric, so tests and the start command register it:
 *   Robolectric.setupContentProvider(standin.MediaStoreProvider.class, "media");
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static final int IMAGES = 1;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        uriMatcher.addURI("media", "external/images/media", IMAGES);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Images.Media.DATA + " TEXT UNIQUE, "
                + MediaStore.Images.Media.MIME_TYPE + " TEXT, "
                + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, "
                + MediaStore.Images.Media.DATE_MODIFIED + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.Images.Media.DATA);
        if (path != null) {
            File file = new File(path);
            File folder = file.getParentFile();
            if (folder != null && !row.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
                row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
            }
            if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
                long modified = file.exists() ? file.lastModified() : System.currentTimeMillis();
                row.put(MediaStore.Images.Media.DATE_MODIFIED, modified / 1000);
            }
        }
        long id = db.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The caller's selection, for the images table only. */
    private String where(Uri uri, String selection) {
        if (uriMatcher.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection;
    }
}
