package org.obnerex.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The receiving half of an OS share sheet.
//
// On receive, every attachment stream is copied into the app's private cache and
// handed to the running web app as a batch. Batches older than a day that are no
// longer held in memory are swept on load.

@CapacitorPlugin(name = "ShareInbox")
public class ShareInbox extends Plugin {

    // Ceilings on shared text, batch age and files per batch.
    private static final int TEXT_MAX = 100_000;
    /**
     * KEEP_MS is 24 h (86,400,000 ms). FILE_MAX is 50 MiB (52,428,800 bytes). CHUNK_MAX is 1 MiB
     * raw, which is about 1.4 M base64 characters.
     */
    private static final long KEEP_MS = 86_400_000L;
    private static final int FILES_MAX = 10;
    private static final long FILE_MAX = 52_428_800L;
    // Largest raw chunk returned by one read; it travels base64-encoded.
    private static final int CHUNK_MAX = 1024 * 1024;

    /**
     * A single thread carries copy, purge, read and remove, so deleting a batch never overlaps
     * with a read or copy that was queued earlier.
     */
    private static final ExecutorService COPIER = Executors.newSingleThreadExecutor();

    // The live plugin instance, so a finished copy can notify listeners.
    private static volatile ShareInbox active;

    /**
     * Held in memory only. Batches here are spared by purge and are the only ones take, read and
     * done can reach.
     */
    private static final Map<String, JSObject> BATCHES = new ConcurrentHashMap<>();

    @Override
    public void load() {
        active = this;
        // Sweep stale batches left behind by earlier runs.
        COPIER.execute(() -> purge(getContext()));
    }

    @Override
    protected void handleOnDestroy() {
        // Only clears the field if it still points here, so a newer instance that loaded first
        // keeps it.
        if (active == this) active = null;
    }

    // Returns true for SEND and SEND_MULTIPLE intents. The referenced streams are
    // copied in the background and announced as a "shared" event.
    static boolean receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return false;
        }
        List<Uri> uris = streams(intent);
        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String text = raw == null ? "" : raw.toString().trim();
        // Text is trimmed first, then cut to 100,000 characters.
        if (text.length() > TEXT_MAX) text = text.substring(0, TEXT_MAX);

        Context app = context.getApplicationContext();
        String captured = text;
        COPIER.execute(() -> {
            JSObject batch = copy(app, uris, captured);
            if (batch == null) return;
            // Stored before the event is posted, so a take() triggered by the event finds the
            // batch.
            BATCHES.put(batch.getString("id"), batch);
            new Handler(Looper.getMainLooper()).post(() -> {
                ShareInbox self = active;
                if (self != null) {
                    // retainUntilConsumed is true, so the event is kept until a listener
                    // registers.
                    self.notifyListeners("shared", new JSObject().put("id", batch.getString("id")), true);
                }
            });
        });
        return true;
    }

    // SEND carries a single EXTRA_STREAM Uri, SEND_MULTIPLE a list of them.
    private static List<Uri> streams(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> many = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        } else {
            Uri one = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }
        return uris;
    }

    private static File root(Context context) {
        return new File(context.getCacheDir(), "shared");
    }

    private static JSObject copy(Context context, List<Uri> uris, String text) {
        // The random id names both the batch and its folder under cache/shared.
        String id = UUID.randomUUID().toString();
        File folder = new File(root(context), id);
        folder.mkdirs();
        ContentResolver resolver = context.getContentResolver();

        JSArray files = new JSArray();
        int skipped = 0;
        String own = context.getPackageName() + ".fileprovider";

        for (Uri uri : uris) {
            // Content URIs only, and never our own FileProvider, which points back
            // into our own cache.
            if (files.length() >= FILES_MAX
                || !"content".equals(uri.getScheme())
                || own.equals(uri.getAuthority())) {
                skipped++;
                continue;
            }

            String name = null;
            long size = -1;
            try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    if (!c.isNull(0)) name = c.getString(0);
                    if (!c.isNull(1)) size = c.getLong(1);
                }
            } catch (Exception ignored) {
                // Missing metadata: fall back to a generic name and an unknown size.
            }
            // size -1 means the provider will not say: the byte cap is still
            // enforced while copying, this only lets known-oversize inputs skip.
            if (size > FILE_MAX) {
                skipped++;
                continue;
            }

            String mime = resolver.getType(uri);
            // unique() stops two streams with the same display name from overwriting each other.
            File to = unique(folder, MediaRules.safeName(name, "file"));
            boolean ok = true;
            long total = 0;
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(to)) {
                if (in == null) throw new IllegalStateException("stream");
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // The cap is checked before writing, so a stream one byte over 50 MiB is
                    // dropped even when its size was unknown.
                    if (total > FILE_MAX) {
                        ok = false;
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                ok = false;
            }
            // A failed stream is deleted and counted. The rest of the batch still goes ahead.
            if (!ok) {
                to.delete();
                skipped++;
                continue;
            }
            files.put(
                new JSObject()
                    .put("name", to.getName())
                    .put("mime", mime == null ? "application/octet-stream" : mime)
                    .put("size", total)
                    .put("path", to.getAbsolutePath())
            );
        }

        // With no files and no text, no batch is stored and no event is sent.
        if (files.length() == 0 && text.isEmpty()) {
            remove(folder);
            return null;
        }
        return new JSObject().put("id", id).put("text", text).put("skipped", skipped).put("files", files);
    }

    private static File unique(File folder, String name) {
        File candidate = new File(folder, name);
        int dot = name.lastIndexOf('.');
        // Suffixes start at 2: "a.pdf", then "a (2).pdf", then "a (3).pdf".
        for (int i = 2; candidate.exists(); i++) {
            candidate = new File(folder, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
        }
        return candidate;
    }

    private static void remove(File folder) {
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) remove(child);
        folder.delete();
    }

    private static void purge(Context context) {
        File[] batches = root(context).listFiles();
        if (batches == null) return;
        for (File batch : batches) {
            // A folder is removed only if it is older than a day by its modification time and no
            // longer in memory.
            if (System.currentTimeMillis() - batch.lastModified() > KEEP_MS && !BATCHES.containsKey(batch.getName())) {
                remove(batch);
            }
        }
    }

    @PluginMethod
    public void take(PluginCall call) {
        String id = call.getString("id");
        JSObject batch = id == null ? null : BATCHES.get(id);
        // An unknown id resolves with an empty object instead of rejecting.
        call.resolve(batch == null ? new JSObject() : batch);
    }

    // Reads travel in base64 but are capped on the raw side.
    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id");
        Integer index = call.getInt("index");
        Integer offset = call.getInt("offset");
        Integer length = call.getInt("length");
        // The id is checked before lookup, and done applies the same check before building a path
        // from it.
        JSObject batch = MediaRules.batchId(id) ? BATCHES.get(id) : null;
        if (batch == null || index == null || offset == null || length == null || offset < 0 || length <= 0) {
            call.reject("invalid");
            return;
        }
        COPIER.execute(() -> {
            try {
                File file = new File(batch.getJSONArray("files").getJSONObject(index).getString("path"));
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    // Clamped to the chunk cap and to what is left of the file, so a
                    // read past the end yields an empty chunk with eof set.
                    int size = (int) Math.max(0, Math.min(Math.min(length, CHUNK_MAX), raf.length() - offset));
                    byte[] buffer = new byte[size];
                    raf.seek(offset);
                    raf.readFully(buffer);
                    call.resolve(new JSObject().put("data", Base64.encodeToString(buffer, Base64.NO_WRAP)).put("eof", offset + size >= raf.length()));
                }
            } catch (Exception e) {
                // A bad index, a missing path or an unreadable file all reject the same way.
                call.reject("unavailable");
            }
        });
    }

    @PluginMethod
    public void done(PluginCall call) {
        String id = call.getString("id");
        if (MediaRules.batchId(id)) {
            BATCHES.remove(id);
            // The batch leaves the map at once. Deleting the folder is queued behind any reads
            // still pending.
            COPIER.execute(() -> remove(new File(root(getContext()), id)));
        }
        call.resolve();
    }
}
