/*
 * Serves MediaStore-style content Uris from an in-memory SQLite table named files, keeping each
 * row's bytes in a file named by its id. Every Uri maps to that one table. Only a numeric last
 * segment matters: it narrows a query, update, delete, type lookup or file open to that row. As a
 * result, images, videos and files Uris all share the same rows.
 */
package org.obnerex.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// A stand-in for the device's media store in tests: one SQLite table of images, videos and files
// with their bytes in a folder, queried, inserted and updated as MediaStore's provider is.
public class MediaStand extends ContentProvider {
  private SQLiteDatabase rows;
  private File folder;

  @Override
  public boolean onCreate() {
    // create(null) gives an in-memory database, so the rows live only as long as this provider.
    rows = SQLiteDatabase.create(null);
    rows.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
        + " media_type INTEGER, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
        + " date_added INTEGER, _size INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
    // The files sit beside the cache in the app's data folder, named by row id; MediaTest writes
    // them through file().
    folder = new File(getContext().getCacheDir().getParentFile(), "media-stand");
    folder.mkdirs();
    return true;
  }

  // The bytes of a row.
  File file(long id) {
    return new File(folder, String.valueOf(id));
  }

  private static String where(Uri uri, String selection) {
    String last = uri.getLastPathSegment();
    // For example, .../files/7 with selection media_type = 1 gives (media_type = 1) AND _id = 7,
    // while .../files keeps the selection as given, where null means all rows.
    if (last == null || !last.matches("\\d+")) return selection;
    String one = "_id = " + last;
    return selection == null ? one : "(" + selection + ") AND " + one;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return rows.query("files", projection, where(uri, selection), args, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The new row id is appended to the Uri the row was inserted at. SQLiteDatabase.insert returns
    // -1 on failure, and that value is appended as it is.
    return ContentUris.withAppendedId(uri, rows.insert("files", null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return rows.update("files", values, where(uri, selection), args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return rows.delete("files", where(uri, selection), args);
  }

  @Override
  public String getType(Uri uri) {
    try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
      // Returns the row's mime_type, or null when no row matches.
      return row.moveToFirst() ? row.getString(0) : null;
    }
  }

  // Thumbnails, videos' too, are the item's picture.
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle options) throws FileNotFoundException {
    // The filter and options are ignored: the whole file is served from offset 0 with an unknown
    // length.
    return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseId reads the numeric last segment; a Uri without one throws NumberFormatException.
    return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
  }
}
