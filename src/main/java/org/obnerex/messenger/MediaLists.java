package org.obnerex.messenger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Album-shaped and file-list reads of the device media library for the attach dialog.
final class MediaLists {

  // Most folders listed as albums.
  private static final int ALBUMS_MAX = 60;

  /**
   * The media-type selection keeps only images and videos.
   */
  private static final String KINDS = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";

  /**
   * _ID breaks ties between equal DATE_ADDED values. This keeps the order stable so offset paging
   * neither repeats nor skips rows.
   */
  private static final String NEWEST = MediaStore.Files.FileColumns.DATE_ADDED
    + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC";

  // Preview tile size.
  private static final int THUMB = 96;

  private static final Uri FILES = RecentPhotos.FILES;

  private MediaLists() {}

  // An album's name, its item count and its newest item, used as the preview.
  private static final class Album {
    final String name;
    int count;
    final RecentPhotos.Item first;

    Album(String name, RecentPhotos.Item first) {
      this.name = name;
      this.first = first;
    }
  }

  // Shape one album entry. An album whose preview fails is still listed with an empty preview.
  private static JSObject entry(ContentResolver resolver, String id, Album album) {
    String preview = null;
    try {
      preview = RecentPhotos.thumb(resolver, album.first, THUMB);
    } catch (Exception ex) {
      // preview stays null
    }
    return new JSObject()
      .put("id", id)
      .put("name", album.name)
      .put("count", album.count)
      .put("preview", preview == null ? "" : preview);
  }

  // All albums: "" for all images and videos first, then "videos" if there are any, then one per
  // named folder, newest first.
  static JSObject albums(ContentResolver resolver) {
    Map<String, Album> folders = new LinkedHashMap<>();
    Album allMedia = null;
    Album videos = null;

    String[] columns = {
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.MEDIA_TYPE,
      MediaStore.Files.FileColumns.BUCKET_ID,
      MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
    };
    // Rows arrive newest first, so the first row that creates an album becomes its newest item and
    // its preview.
    try (Cursor cursor = resolver.query(FILES, columns, KINDS, null, NEWEST)) {
      while (cursor != null && cursor.moveToNext()) {
        // Rows with a null bucket or a blank folder name count only toward the all-media and
        // videos aggregates.
        String bucket = MediaRules.albumId(cursor.getString(2));
        String displayName = cursor.getString(3);
        boolean groupable = bucket != null && displayName != null && !displayName.trim().isEmpty();
        boolean video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Album group = groupable ? folders.get(bucket) : null;
        // Folders beyond ALBUMS_MAX get no entry; their items still count toward the aggregates.
        if (allMedia == null
          || (video && videos == null)
          || (groupable && group == null && folders.size() < ALBUMS_MAX)) {
          Uri uri = ContentUris.withAppendedId(
            video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                  : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            cursor.getLong(0));
          RecentPhotos.Item item = new RecentPhotos.Item(uri, null, null, video);
          if (allMedia == null) allMedia = new Album("", item);
          // The videos album shares the first video row. Its entry id is "videos" while its name
          // stays empty.
          if (video && videos == null) videos = new Album("", item);
          if (groupable && group == null && folders.size() < ALBUMS_MAX) {
            String label = MediaRules.safeName(displayName, bucket);
            group = new Album(label, item);
            folders.put(bucket, group);
          }
        }
        // allMedia is always set by the first row, and videos by the first video, so these never
        // dereference null.
        allMedia.count++;
        if (video) videos.count++;
        if (group != null) group.count++;
      }
    }

    JSArray albums = new JSArray();
    // An empty or unreadable library yields an empty albums array.
    if (allMedia != null) {
      albums.put(entry(resolver, "", allMedia));
      if (videos != null) albums.put(entry(resolver, MediaRules.ALL_VIDEOS, videos));
      for (Map.Entry<String, Album> folder : folders.entrySet()) {
        albums.put(entry(resolver, folder.getKey(), folder.getValue()));
      }
    }
    return new JSObject().put("albums", albums);
  }

  // One page of all non-empty files with a MIME type, newest first, starting at `offset`.
  // Each file is registered in `found` under a fresh random key.
  static JSObject files(
    ContentResolver resolver, int offset, int count, Map<String, RecentPhotos.Item> found) {
    JSArray out = new JSArray();

    String[] columns = {
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.DISPLAY_NAME,
      MediaStore.Files.FileColumns.MIME_TYPE,
      MediaStore.Files.FileColumns.MEDIA_TYPE,
      MediaStore.Files.FileColumns.SIZE,
    };
    boolean more = false;
    String selection = MediaStore.Files.FileColumns.SIZE + " > 0 AND "
      + MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL";

    try (Cursor cursor = resolver.query(FILES, columns, selection, null, NEWEST)) {
      // An offset past the end yields an empty page with more false.
      if (cursor != null && cursor.moveToPosition(offset)) {
        do {
          // One row beyond count is read only to learn that more exist: with count 30, finding a
          // 31st row sets more. A count of 0 returns an empty page, with more true if any row is
          // there.
          if (out.length() == count) { more = true; break; }

          int kind = cursor.getInt(3);
          boolean video = kind == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
          boolean image = kind == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

          String mime = cursor.getString(2);
          String name = cursor.getString(1);
          Uri uri = ContentUris.withAppendedId(
            video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                  : image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : FILES,
            cursor.getLong(0));
          RecentPhotos.Item item = new RecentPhotos.Item(uri, name, mime, video);

          String preview = null;
          if (image) {
            try {
              preview = RecentPhotos.thumb(resolver, item, THUMB);
            } catch (Exception ignored) {
              preview = null;
            }
          }

          // Only the opaque key is handed out; the item itself stays in `found`.
          String key = UUID.randomUUID().toString();
          // found is only added to here and never cleared, so its lifetime is the caller's to
          // manage.
          found.put(key, item);

          out.put(new JSObject()
            .put("key", key)
            .put("name", MediaRules.safeName(name, "file"))
            .put("size", cursor.getLong(4))
            .put("mime", mime)
            .put("preview", preview == null ? "" : preview));
        } while (cursor.moveToNext());
      }
    }

    return new JSObject().put("files", out).put("more", more);
  }
}
