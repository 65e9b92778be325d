/*
 * Rows live in an in-memory SQLite database that is lost with the provider, unlike the device's
 * media store, which keeps them on disk.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: an
 * in-memory SQLite table for images and one for videos, under content://media/external/images/media
 * and content://media/external/video/media. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER,"
            + " width INTEGER, height INTEGER, mime_type TEXT)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images " + COLUMNS);
                db.execSQL("CREATE TABLE video " + COLUMNS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** content://media/external/images/media reads the images table, .../video/media the videos. */
    private String table(Uri uri) {
        // Any URI whose second segment isn't "video" lands in images, whereas the real store
        // rejects or separates other media types.
        return "video".equals(uri.getPathSegments().get(1)) ? "video" : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real store answers with image or video MIME types.
        return null;
    }
}
