/*
 * Robolectric tests of sharing into the app: MainActivity is launched with a send intent and then
 * driven through the ShareInbox plugin with Page helpers. A listener on "shared" yields a batch
 * id, "take" returns the batch, "read" returns Base64 chunks of a copied file, and "done" drops
 * the batch. stream() makes content URIs readable by registering in-memory bytes with
 * Robolectric's content resolver.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

  /**
   * Each call registers a fresh input stream for its URI, so every URI is given its own stream.
   */
  private static Uri stream(String name, String text) {
    Uri uri = Uri.parse("content://photos/" + name);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    return uri;
  }

  // Shares into the app as another app's share sheet does and returns the batch the page takes.
  private static JSONObject share(MainActivity[] launched, Intent intent) throws Exception {
    MainActivity activity = Page.launch(intent);
    launched[0] = activity;
    String listener = Page.post(activity, "ShareInbox", "addListener", new JSObject().put("eventName", "shared"));
    String id = Page.answer(listener, 1).getJSONObject("data").getString("id");
    return Page.call(activity, "ShareInbox", "take", new JSObject().put("id", id)).getJSONObject("data");
  }

  @Test
  public void aSharedFileIsCopiedReadInChunksAndRemoved() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity[] launched = new MainActivity[1];
    JSONObject batch = share(launched, new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class)
        .setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream("notes.txt", "hello, inbox"))
        .putExtra(Intent.EXTRA_TEXT, "  look  "));
    MainActivity activity = launched[0];
    String id = batch.getString("id");
    assertEquals("look", batch.getString("text"));
    JSONObject file = batch.getJSONArray("files").getJSONObject(0);
    // "hello, inbox" is 12 UTF-8 bytes.
    assertEquals(12, file.getLong("size"));

    // Reading from offset 7 with room for 100 bytes returns bytes 7 to 11, "inbox", and reports
    // eof because the end was reached.
    JSONObject chunk = Page.call(activity, "ShareInbox", "read", new JSObject().put("id", id)
        .put("index", 0).put("offset", 7).put("length", 100)).getJSONObject("data");
    assertEquals("inbox", new String(Base64.decode(chunk.getString("data"), Base64.NO_WRAP), StandardCharsets.UTF_8));
    assertTrue(chunk.getBoolean("eof"));
    // Reading the first 5 bytes leaves the rest unread, so eof is false.
    chunk = Page.call(activity, "ShareInbox", "read", new JSObject().put("id", id)
        .put("index", 0).put("offset", 0).put("length", 5)).getJSONObject("data");
    assertFalse(chunk.getBoolean("eof"));

    // After "done", "take" returns an empty object, the copied file goes away, and further reads
    // fail.
    Page.call(activity, "ShareInbox", "done", new JSObject().put("id", id));
    assertEquals(0, Page.call(activity, "ShareInbox", "take", new JSObject().put("id", id)).getJSONObject("data").length());
    File copied = new File(file.getString("path"));
    // Removal is checked with Page.await instead of once, as with push handling.
    Page.await("batch folder removed", () -> !copied.exists());
    assertFalse(Page.call(activity, "ShareInbox", "read", new JSObject().put("id", id)
        .put("index", 0).put("offset", 0).put("length", 5)).getBoolean("success"));
  }

  @Test
  public void aBatchTakesTenContentStreamsAndSkipsTheRest() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(Uri.parse("file:///sdcard/secret.txt"));
    uris.add(Uri.parse("content://org.obnerex.messenger.fileprovider/cache/own.txt"));
    // Thirteen URIs in all: a file URI, one on the app's own file provider, and eleven content
    // streams. Ten are expected to be taken and three skipped.
    for (int i = 0; i < 11; i++) uris.add(stream("item" + i, "item " + i));
    JSONObject batch = share(new MainActivity[1], new Intent(Intent.ACTION_SEND_MULTIPLE)
        .setClass(app, MainActivity.class).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    assertEquals(10, batch.getJSONArray("files").length());
    assertEquals(3, batch.getInt("skipped"));
    // Files of one name are kept apart.
    assertEquals("file (2)", batch.getJSONArray("files").getJSONObject(1).getString("name"));
  }
}
