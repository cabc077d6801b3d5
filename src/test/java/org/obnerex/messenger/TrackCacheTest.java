/*
 * Robolectric tests of AttachmentStream and TrackCache against the Page site. Before each test a
 * 300,000-byte random track is written to Page.data, and a new temporary directory is made for the
 * TrackCache tests. The tests cover ranged reads, the ".ok" marker that records a whole copy,
 * reuse from disk after the site has lost the file, fast failure on 404, retries of failed
 * connections, refusal of mismatched ranges, and eviction by size limit. ranged() is the
 * connection opener handed to TrackCache, and the tests wrap it to inject failures.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {
  private static final int SIZE = 300_000;
  private byte[] track;
  private File dir;

  @Before
  public void attachment() throws Exception {
    Page.site();
    track = new byte[SIZE];
    // A fixed seed gives the same track bytes on every run.
    new Random(7).nextBytes(track);
    Files.write(new File(Page.data, "track").toPath(), track);
    dir = Files.createTempDirectory("tracks").toFile();
  }

  private static URL url(String name) throws Exception {
    return new URL(Page.ORIGIN + "/api/messenger/attachments/" + name + "?rev=2");
  }

  /**
   * Opens the URL asking for everything from start onward. TrackCache calls this for each range it
   * needs.
   */
  private static HttpURLConnection ranged(URL url, long start) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("Range", "bytes=" + start + "-");
    return connection;
  }

  /**
   * Loops because readAt may return fewer bytes than asked, and stops at a negative result. At the
   * end of the data the copy is shorter than length.
   */
  private byte[] read(AttachmentStream stream, long at, int length) throws IOException {
    byte[] out = new byte[length];
    int got = 0;
    while (got < length) {
      int n = stream.readAt(at + got, out, got, length - got);
      if (n < 0) break;
      got += n;
    }
    return Arrays.copyOf(out, got);
  }

  @Test
  public void anAttachmentIsReadInRangesStoredWholeAndReusedFromDisk() throws Exception {
    // nanoTime makes the scope unique, so no cache files from an earlier run are reused.
    String scope = "t" + System.nanoTime();
    AttachmentStream stream = AttachmentStream.of(RuntimeEnvironment.getApplication(), scope, url("track"));
    assertEquals(SIZE, stream.getSize());
    // A read in the middle comes first and the whole track afterwards.
    assertArrayEquals(Arrays.copyOfRange(track, 250_000, 251_000), read(stream, 250_000, 1000));
    assertArrayEquals(track, read(stream, 0, SIZE));
    // A read at exactly the size is expected to report end of data with -1.
    assertEquals(-1, stream.readAt(SIZE, new byte[1], 0, 1));
    stream.close();
    File tracks = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracks");
    // Once the stream is closed, the marker holds the byte count as text, "300000".
    assertEquals(String.valueOf(SIZE), new String(Files.readAllBytes(new File(tracks, scope + ".ok").toPath())));
    // Once whole it is read from disk, though the site no longer has it.
    new File(Page.data, "track").delete();
    AttachmentStream again = AttachmentStream.of(RuntimeEnvironment.getApplication(), scope, url("track"));
    assertArrayEquals(Arrays.copyOfRange(track, 1000, 2000), read(again, 1000, 1000));
    again.close();
  }

  @Test
  public void aRefusedAttachmentFailsAtOnceFailedRequestsAreRetriedAndWrongRangesRefused() throws Exception {
    long started = System.currentTimeMillis();
    // With a limit of 1 << 30, eviction plays no part here. A 404 is expected to fail with the
    // status in its message and within 5 seconds, without the retries that follow for thrown
    // IOExceptions.
    TrackCache missing = new TrackCache(dir, "missing", url("nothing"), TrackCacheTest::ranged, 1 << 30);
    try {
      missing.size();
      fail();
    } catch (IOException refused) {
      assertTrue(refused.getMessage(), refused.getMessage().contains("404"));
    }
    assertTrue(System.currentTimeMillis() - started < 5000);

    AtomicInteger tries = new AtomicInteger();
    // The first two opens throw, so the size only comes on the third try.
    TrackCache flaky = new TrackCache(dir, "flaky", url("track"), (url, start) -> {
      if (tries.incrementAndGet() <= 2) throw new IOException("reset");
      return ranged(url, start);
    }, 1 << 30);
    assertEquals(SIZE, flaky.size());
    assertEquals(3, tries.get());
    flaky.close();

    // A seek far past what is read ahead asks for a range; an answer for another range is refused.
    Files.write(new File(Page.data, "long").toPath(), new byte[(int) (4 * TrackCache.AHEAD) + SIZE]);
    TrackCache misranged = new TrackCache(dir, "misranged", url("long"),
        (url, start) -> ranged(url, start == 0 ? 0 : start + 1), 1 << 30);
    try {
      misranged.readAt(4 * TrackCache.AHEAD, new byte[10], 0, 10);
      fail();
    } catch (IOException unavailable) {
      assertEquals("Attachment unavailable", unavailable.getMessage());
    }
    misranged.close();

  }

  @Test
  public void theOldestTracksAreEvictedPastTheLimitButNeverTheOpenOne() throws Exception {
    for (String id : new String[] {"old", "recent"}) {
      TrackCache whole = new TrackCache(dir, id, url("track"), TrackCacheTest::ranged, 1 << 30);
      byte[] buffer = new byte[SIZE];
      // Reading until the whole size is covered should leave each track stored in full with its
      // ".ok" marker.
      for (long at = 0; at < SIZE; ) at += whole.readAt(at, buffer, 0, SIZE);
      whole.close();
    }
    // Setting a modification time of 1000 ms after the epoch makes "old" the oldest entry.
    new File(dir, "old.track").setLastModified(1000);
    new File(dir, "old.ok").setLastModified(1000);
    // A limit of SIZE + 10 leaves room for only one whole track, so opening "open" is expected to
    // evict "old" and keep "recent".
    TrackCache open = new TrackCache(dir, "open", url("track"), TrackCacheTest::ranged, SIZE + 10);
    assertFalse(new File(dir, "old.track").exists());
    assertTrue(new File(dir, "recent.track").exists());
    open.close();
    // Below even its own size, the open track stays.
    TrackCache recent = new TrackCache(dir, "recent", url("track"), TrackCacheTest::ranged, 0);
    assertFalse(new File(dir, "open.track").exists());
    assertTrue(new File(dir, "recent.ok").exists());
    recent.close();
  }
}
