/*
 * Serves random-access reads of a remote resource through a sparse local file, fetching missing
 * bytes on one background loader thread with ranged HTTP requests. `have` holds the stored spans,
 * which readers look up under the object's monitor; they wait on it until the loader fills their
 * offset, or redirect the loader through `want` when the offset is out of its reach. Once the
 * spans cover the whole length, a .ok sidecar records that length so a later instance reuses the
 * file without any request. Callers use size() and readAt() and end with close(); the directory is
 * kept under `limit` by deleting the least recently used entries.
 */
package org.obnerex.messenger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A sparse on-disk cache: only the spans actually requested are stored, so a seek
// neither buffers the tail nor discards what was already fetched.
final class TrackCache implements Closeable
{
  // Opens a request for the resource starting at the given byte offset.
  interface Opener { HttpURLConnection open(URL url, long offset) throws IOException; }

  // A 4xx answer; it fails the cache at once instead of being retried.
  private static final class Refused extends IOException { Refused(String message) { super(message); } }

  /**
   * Bytes per read; each chunk is written and published to readers under the lock before the next
   * read.
   */
  private static final int CHUNK = 64 * 1024;
  // Reads this far past the loader's cursor wait for it instead of restarting the request.
  static final long AHEAD = 2L * 1024 * 1024;
  /**
   * Readers fail once no byte has arrived for this long since `progress`, which a new seek also
   * resets.
   */
  private static final long STALL_MS = 20L * 1000;
  /**
   * Consecutive attempts that bring no bytes and no seek before the loader gives up.
   */
  private static final int TRIES = 3;
  /**
   * Parses "bytes first-last/total"; group 1 must equal the requested offset and group 3 is the
   * full length.
   */
  private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

  private final File dir, file, done;
  private final String id;
  private final URL url;
  private final Opener opener;
  private final long limit;
  private final RandomAccessFile store;
  /**
   * Maps each stored span's start to its exclusive end; add keeps spans disjoint and non-touching.
   */
  private final TreeMap<Long, Long> have = new TreeMap<>();
  /**
   * size is -1 until the first response; cursor is the loader's next write offset; want is a
   * reader's seek target, -1 when none.
   */
  private long size = -1, cursor, want = -1, progress = System.currentTimeMillis();
  private boolean complete, closed;
  /**
   * The connection being read, kept so a seek or close can disconnect it and end the loader's
   * blocking read.
   */
  private HttpURLConnection active;
  /**
   * Once set, pause throws it to every waiting reader.
   */
  private IOException failure;
  private Thread loader;

  TrackCache(File dir, String id, URL url, Opener opener, long limit)
  {
    this.dir = dir; this.id = id; this.url = url; this.opener = opener; this.limit = limit;
    dir.mkdirs();
    file = new File(dir, id + ".track"); done = new File(dir, id + ".ok");
    // Spans are not persisted, so the file is kept only if the sidecar exists and matches its
    // length; a partial file from an earlier run has no sidecar and is truncated.
    long known = recorded();
    RandomAccessFile opened = null;
    try
    {
      opened = new RandomAccessFile(file, "rw");
      if (known < 0 || opened.length() != known)
      {
        opened.setLength(0); known = -1; done.delete();
      }
    }
    catch (IOException e)
    {
      failure = e; opened = null;
    }
    store = opened;
    if (known >= 0) { size = known; have.put(0L, known); complete = true; }
    // Fresh timestamps put this entry last in trim's deletion order.
    long now = System.currentTimeMillis(); file.setLastModified(now); done.setLastModified(now);
    trim();
  }

  // Length stored in the .ok sidecar once the file was complete, or -1.
  private long recorded()
  {
    try
    {
      // The sidecar holds the length as ASCII digits; a missing or unparsable file gives -1.
      return Long.parseLong(new String(Files.readAllBytes(done.toPath()), StandardCharsets.US_ASCII).trim());
    }
    catch (IOException | NumberFormatException ignored) { return -1; }
  }

  /**
   * Starts the loader if needed and blocks until its first response sets size; pause throws on
   * failure, stall or close.
   */
  synchronized long size() throws IOException
  { if (size < 0) start(); while (size < 0) pause(); return size; }

  /**
   * Like InputStream.read, returns -1 at or past the end and at most one stored span's bytes. With
   * have {0->100, 500->900}, readAt(50, …, 200) returns 50 bytes; readAt(300, …) sets want to 300
   * and waits.
   */
  synchronized int readAt(long at, byte[] target, int offset, int wanted) throws IOException
  {
    if (wanted == 0) return 0;
    long total = size();
    if (at >= total) return -1;
    while (true)
    {
      Map.Entry<Long, Long> span = have.floorEntry(at);
      if (span != null && span.getValue() > at)
      {
        int n = (int) Math.min(wanted, span.getValue() - at);
        store.seek(at); store.readFully(target, offset, n); return n;
      }
      // Waits instead of restarting when the live loader heads toward `at`: with cursor 1,000,000,
      // offset 2,500,000 is under cursor + AHEAD = 3,097,152.
      boolean moving = loader != null && loader.isAlive() && want < 0 && at >= cursor && at < cursor + AHEAD;
      // Checking want != at avoids disconnecting again on each wake for the same offset; the
      // disconnect fails the loader's read so it takes `want`, and start relaunches a loader that
      // had exited.
      if (!moving && want != at) { want = at; progress = System.currentTimeMillis(); if (active != null) active.disconnect(); start(); }
      pause();
    }
  }

  private void pause() throws IOException
  {
    if (closed) throw new IOException("Closed");
    if (failure != null) throw failure;
    long left = STALL_MS - (System.currentTimeMillis() - progress);
    if (left <= 0) throw new IOException("Attachment stalled");
    // Waking at least every second rechecks close, failure and the stall deadline even without a
    // notify.
    try { wait(Math.min(left, 1000)); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Interrupted"); }
  }

  private void start()
  {
    if (complete || closed || failure != null) return;
    // At most one loader runs at a time.
    if (loader != null && loader.isAlive()) return;
    loader = new Thread(this::load, "Duoliao track");
    loader.setDaemon(true); loader.start();
  }

  private void load()
  {
    int tries = 0;
    while (true)
    {
      long begin;
      synchronized (this)
      {
        if (closed || complete) return;
        // A pending seek takes priority over the current position.
        if (want >= 0) { cursor = want; want = -1; }
        cursor = gapFrom(cursor);
        // At the end the loader wraps to the first gap: size 1000 with have {0->400, 600->1000}
        // resumes at 400; with no gap the file is whole.
        if (size >= 0 && cursor >= size) { cursor = gapFrom(0); if (cursor >= size) { finish(); return; } }
        begin = cursor;
      }
      HttpURLConnection link = null;
      long moved = 0;
      try
      {
        // Redirects are not followed, so a 3xx reaches totalOf's final throw and counts as a
        // failed attempt.
        link = opener.open(url, begin); link.setInstanceFollowRedirects(false);
        link.setConnectTimeout(8000); link.setReadTimeout(8000);
        // Published before waiting for the response so a seek or close can abort it.
        synchronized (this) { if (closed) return; active = link; }
        long total = totalOf(link, begin);
        synchronized (this)
        {
          // A length differing from an earlier response throws, which is retried like any other
          // failure.
          if (size < 0) size = total; else if (size != total) throw new IOException("Attachment changed");
          notifyAll();
        }
        byte[] buffer = new byte[CHUNK];
        try (InputStream input = link.getInputStream())
        {
          int n = input.read(buffer);
          while (n > 0)
          {
            synchronized (this)
            {
              if (closed) return;
              store.seek(begin); store.write(buffer, 0, n);
              long end = begin + n; add(begin, end); moved += n; begin = end; cursor = end; progress = System.currentTimeMillis();
              if (whole()) { finish(); return; }
              notifyAll();
              // Stops this stream on a pending seek, at the end, or when the next byte is already
              // stored, so the outer loop restarts past the stored span rather than downloading it
              // again.
              if (want >= 0 || begin >= size || covered(begin)) break;
            }
            n = input.read(buffer);
          }
        }
        synchronized (this) { if (active == link) active = null; }
        if (link != null) link.disconnect(); link = null;
        synchronized (this)
        {
          if (whole()) { finish(); return; }
          // Only attempts that moved nothing without a seek count toward TRIES.
          if (want >= 0 || moved > 0) { tries = 0; continue; }
          if (++tries >= TRIES) { failure = new IOException("Attachment unavailable"); notifyAll(); return; }
        }
        // Backs off 300 ms, then 600 ms; the third empty attempt fails.
        try { Thread.sleep(tries * 300L); } catch (InterruptedException e) { return; }
      }
      catch (IOException e)
      {
        synchronized (this)
        {
          if (closed) return;
          // A 4xx fails at once without retry.
          if (e instanceof Refused) { failure = e; notifyAll(); return; }
        }
        synchronized (this) { if (active == link) active = null; }
        if (link != null) link.disconnect(); link = null;
        synchronized (this)
        {
          if (whole()) { finish(); return; }
          if (want >= 0 || moved > 0) { tries = 0; continue; }
          if (++tries >= TRIES) { failure = new IOException("Attachment unavailable"); notifyAll(); return; }
        }
        try { Thread.sleep(tries * 300L); } catch (InterruptedException ignored) { return; }
      }
      finally { synchronized (this) { if (active == link) active = null; } if (link != null) link.disconnect(); }
    }
  }

  private static long totalOf(HttpURLConnection link, long offset) throws IOException
  {
    int code = link.getResponseCode();
    // A 206 must start at the requested offset, or the bytes would be written to the wrong place.
    if (code == HttpURLConnection.HTTP_PARTIAL)
    {
      // String.valueOf turns a missing header into "null", which does not match and throws.
      Matcher range = RANGE.matcher(String.valueOf(link.getHeaderField("Content-Range")));
      if (range.find() && Long.parseLong(range.group(1)) == offset) return Long.parseLong(range.group(3));
      throw new IOException("Unexpected range");
    }
    // A 200 carries the resource from byte 0, so it is accepted only for offset 0 with a known
    // length.
    if (code == HttpURLConnection.HTTP_OK && offset == 0 && link.getContentLengthLong() >= 0) return link.getContentLengthLong();
    if (code >= 400 && code < 500) throw new Refused("Attachment unavailable: " + code);
    throw new IOException("Attachment unavailable: " + code);
  }

  /**
   * Merges [begin, end) with every span it overlaps or touches. With {0->100, 200->300}, add(100,
   * 200) widens to 0..200, absorbs 200->300 and leaves {0->300}.
   */
  private void add(long begin, long end)
  {
    Map.Entry<Long, Long> at = have.floorEntry(begin);
    if (at != null && at.getValue() >= begin) { begin = at.getKey(); end = Math.max(end, at.getValue()); }
    while ((at = have.ceilingEntry(begin)) != null && at.getKey() <= end)
    {
      end = Math.max(end, at.getValue()); have.remove(at.getKey());
    }
    have.put(begin, end);
  }

  /**
   * Because spans are merged, one span from 0 reaching size means no gaps remain.
   */
  private boolean whole()
  { return size >= 0 && have.size() == 1 && have.firstKey() == 0 && have.firstEntry().getValue() >= size; }

  private boolean covered(long at)
  { Map.Entry<Long, Long> span = have.floorEntry(at); return span != null && span.getValue() > at; }

  /**
   * Returns the first missing offset at or after `at`; since spans never touch, a span's end is
   * always missing.
   */
  private long gapFrom(long at)
  {
    Map.Entry<Long, Long> span = have.floorEntry(at);
    return span != null && span.getValue() > at ? span.getValue() : at;
  }

  /**
   * Called with the lock held.
   */
  private void finish()
  {
    // Keep disk within the limit, while preserving the complete file being opened.
    complete = true; notifyAll();
    // If the sidecar cannot be written, this instance still works, but the next one will find no
    // length and truncate the file.
    try { Files.write(done.toPath(), String.valueOf(size).getBytes(StandardCharsets.US_ASCII)); }
    catch (IOException ignored) {}
    trim();
  }

  /**
   * Groups files by the name before the last dot so an id's .track and .ok are counted and deleted
   * together, skipping this id; names without a dot or starting with one are ignored.
   */
  private void trim()
  {
    File[] files = dir.listFiles(); if (files == null) return;
    Map<String, List<File>> groups = new HashMap<>();
    long total = 0;
    for (File item : files)
    {
      String name = item.getName(); int dot = name.lastIndexOf('.');
      if (dot > 0)
      { groups.computeIfAbsent(name.substring(0, dot), ignored -> new ArrayList<>()).add(item); total += item.length(); }
    }
    List<Map.Entry<String, List<File>>> entries = new ArrayList<>(groups.entrySet());
    // Sorted by each group's newest timestamp, least recently used first.
    entries.sort((left, right) -> Long.compare(newest(left.getValue()), newest(right.getValue())));
    for (Map.Entry<String, List<File>> entry : entries)
    {
      if (total <= limit) break;
      if (entry.getKey().equals(id)) continue;
      for (File item : entry.getValue()) { total -= item.length(); item.delete(); }
    }
  }

  private static long newest(List<File> files)
  { long result = 0; for (File item : files) result = Math.max(result, item.lastModified()); return result; }

  @Override public synchronized void close()
  {
    // Repeated calls do nothing.
    if (closed) return;
    // Records completion if the spans became whole without the loader reaching finish.
    if (!complete && whole()) finish();
    // The disconnect unblocks the loader's read; it then sees closed and exits.
    closed = true; notifyAll(); if (active != null) active.disconnect();
    try { if (store != null) store.close(); } catch (IOException ignored) {}
    long now = System.currentTimeMillis();
    file.setLastModified(now); if (complete) done.setLastModified(now);
  }
}
