/*
 * Exercises RecentPhotos and SaveFile against MediaStand, which is registered under MediaStore's
 * authority before each test so the app's media queries land in its table. add inserts rows
 * through the content resolver and writes each one's bytes as a small PNG. The tests then list,
 * group and choose items through the page bridge, check how access is reported, and save cached
 * files into the gallery or downloads.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Thumbnails and HEIC conversion decode real pictures.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  private MediaStand media;
  private Application app;

  @Before
  public void library() {
    app = RuntimeEnvironment.getApplication();
    // Each test gets a new provider with fresh rows, so ids start at 1.
    media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
  }

  // Adds an item of the library with a small picture as its bytes.
  private long add(String name, String mime, int type, String bucket, String folder, long added) throws Exception {
    ContentValues row = new ContentValues();
    row.put("_display_name", name);
    row.put("mime_type", mime);
    row.put("media_type", type);
    row.put("bucket_id", bucket);
    row.put("bucket_display_name", folder);
    row.put("date_added", added);
    row.put("_size", 100);
    // Only videos get a duration, and 4000 ms is what the listing reports as durationMs.
    if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) row.put("duration", 4000);
    // The inserted Uri ends in the new row id, and the picture's bytes go into the file MediaStand
    // keeps for that id.
    long id = Long.parseLong(app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row).getLastPathSegment());
    // Every item's bytes are a 64x48 blue PNG, whatever its mime type says, so decoding succeeds
    // for the HEIC and video rows too.
    Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(media.file(id))) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return id;
  }

  @Test
  public void thePickerListsPagesAlbumsAndFilesAndCopiesTheChosenItem() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    // Ids and dates: beach is 1 (added 3), clip is 2 (added 2) and cat is 3 (added 1). Newest
    // first gives the order beach, clip, cat in both list and files.
    add("beach.heic", "image/heic", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "11", "Camera", 3);
    add("clip.mp4", "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "11", "Camera", 2);
    add("cat.png", "image/png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "22", "Pets", 1);
    // Robolectric's native graphics set up their JNI on the first decode, which has to run on the
    // test's own thread; the picker's decodes then run on its workers.
    app.getContentResolver().loadThumbnail(MediaStore.Images.Media.getContentUri("external", 3), new Size(8, 8), null);
    MainActivity activity = Page.launch(Page.launcher());

    // Album 22 holds only cat.png.
    JSONObject pets = Page.call(activity, "RecentPhotos", "list", new JSObject().put("album", "22")).getJSONObject("data");
    assertEquals(1, pets.getJSONArray("photos").length());
    // A listing from the start replaces the keys handed out before.
    JSONObject page = Page.call(activity, "RecentPhotos", "list", new JSObject().put("limit", 2)).getJSONObject("data");
    JSONArray photos = page.getJSONArray("photos");
    assertEquals("granted", page.getString("access"));
    // With limit 2 of three items, the page holds beach and clip, and more is true because cat is
    // left.
    assertTrue(page.getBoolean("more"));
    assertEquals(2, photos.length());
    assertEquals("image", photos.getJSONObject(0).getString("kind"));
    assertEquals(4000, photos.getJSONObject(1).getLong("durationMs"));

    JSONArray albums = Page.call(activity, "RecentPhotos", "albums", new JSObject()).getJSONObject("data").getJSONArray("albums");
    // Four albums: the first counts all three items, the second has the id videos, and the third
    // is Camera (bucket 11) with its two items.
    assertEquals(4, albums.length());
    assertEquals(3, albums.getJSONObject(0).getInt("count"));
    assertEquals("videos", albums.getJSONObject(1).getString("id"));
    assertEquals("Camera", albums.getJSONObject(2).getString("name"));
    assertEquals(2, albums.getJSONObject(2).getInt("count"));

    JSONArray files = Page.call(activity, "RecentPhotos", "files", new JSObject()).getJSONObject("data").getJSONArray("files");
    assertEquals(3, files.length());
    assertEquals("clip.mp4", files.getJSONObject(1).getString("name"));

    // The newest photo is HEIC: it arrives as JPEG.
    JSONObject chosen = Page.call(activity, "RecentPhotos", "choose",
        new JSObject().put("key", photos.getJSONObject(0).getString("key"))).getJSONObject("data");
    // beach.heic's bytes are PNG, so the check is that the converted file decodes as JPEG and that
    // the name's extension is swapped.
    assertEquals("beach.jpg", chosen.getString("name"));
    assertEquals("image/jpeg", chosen.getString("mime"));
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(chosen.getString("path"), bounds);
    assertEquals("image/jpeg", bounds.outMimeType);
    // Index 2 of files is cat.png, copied under its own name.
    JSONObject copied = Page.call(activity, "RecentPhotos", "choose",
        new JSObject().put("key", files.getJSONObject(2).getString("key"))).getJSONObject("data");
    assertEquals("cat.png", copied.getString("name"));
    // The pets key came from the album listing, which the later full listing replaced, so choosing
    // it fails.
    assertFalse(Page.call(activity, "RecentPhotos", "choose",
        new JSObject().put("key", pets.getJSONArray("photos").getJSONObject(0).getString("key"))).getBoolean("success"));
  }

  @Test
  public void withoutAccessTheListIsEmptyAndAsks() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // With no media permission granted, access is reported as ask and no rows are listed.
    JSONObject page = Page.call(activity, "RecentPhotos", "list", new JSObject()).getJSONObject("data");
    assertEquals("ask", page.getString("access"));
    assertEquals(0, page.getJSONArray("photos").length());
  }

  @Test
  public void savingMovesACachedFileIntoTheGalleryOrDownloads() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    File photo = new File(app.getCacheDir(), "shot.png");
    Files.write(photo.toPath(), new byte[] {1, 2, 3});
    JSONObject saved = Page.call(activity, "SaveFile", "save", new JSObject().put("uri", Uri.fromFile(photo).toString())
        .put("name", "a/b.png").put("mime", "image/png")).getJSONObject("data");
    assertEquals("gallery", saved.getString("place"));
    // Saving moves the file: the cached copy is gone, and its bytes are in row 1's file.
    assertFalse(photo.exists());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(media.file(1).toPath()));
    try (android.database.Cursor row = app.getContentResolver().query(
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, 1), null, null, null, null)) {
      row.moveToFirst();
      assertEquals("a_b.png", row.getString(row.getColumnIndexOrThrow("_display_name")));
      // The row is no longer pending once the save completes.
      assertEquals(0, row.getInt(row.getColumnIndexOrThrow("is_pending")));
    }

    File notes = new File(app.getCacheDir(), "notes.pdf");
    Files.write(notes.toPath(), new byte[] {4});
    // With no name and a PDF mime type, the file goes to downloads.
    saved = Page.call(activity, "SaveFile", "save", new JSObject().put("uri", Uri.fromFile(notes).toString())
        .put("mime", "application/pdf")).getJSONObject("data");
    assertEquals("downloads", saved.getString("place"));
    File outside = new File(app.getFilesDir(), "private.txt");
    Files.write(outside.toPath(), new byte[] {5});
    // A file under filesDir, outside the cache, is refused and left where it is.
    assertFalse(Page.call(activity, "SaveFile", "save", new JSObject().put("uri", Uri.fromFile(outside).toString())).getBoolean("success"));
    assertTrue(outside.exists());
  }
}
