/*
 * Copies a file from the app's cache into shared storage for the web page, then deletes the cached
 * file. save runs on the UI thread and checks that the current page matches the configured server
 * origin. On devices before Android 10 it may first ask for the storage permission, and
 * afterStorage resumes from there. The copy runs on one background thread. copy writes through
 * MediaStore on Android 10+ or directly to a public folder below it, and resolves with place set
 * to "gallery" or "downloads".
 */
package org.obnerex.messenger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "SaveFile",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }),
    }
)
public class SaveFile extends Plugin {

    // Subfolder created under the public Pictures, Movies or Downloads directory, used only below
    // Android 10.
    private static final String FOLDER = "OBNEREX Chat";

    // A single worker thread, so copies run one at a time, off the UI thread, in the order they
    // were queued.
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    // Only the app's own pages may call in: the current page must share scheme and
    // authority with the configured server URL.
    private boolean trusted() {
        // WebView methods must be called on the UI thread, which is why save wraps the call to
        // this method in runOnUiThread.
        String current = getBridge().getWebView().getUrl();
        String server = getBridge().getConfig().getServerUrl();
        if (current == null || server == null) return false;
        Uri page = Uri.parse(current);
        Uri origin = Uri.parse(server);
        return origin.getScheme() != null
            && origin.getScheme().equals(page.getScheme())
            && origin.getEncodedAuthority() != null
            && origin.getEncodedAuthority().equals(page.getEncodedAuthority());
    }

    @PluginMethod
    public void save(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted()) {
                call.reject("unavailable");
                return;
            }
            // Android 10+ writes through MediaStore without any permission. Below that
            // the copy needs WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
                // The bridge keeps the call and passes it to afterStorage once the user answers
                // the prompt; nothing is copied before then.
                requestPermissionForAlias("storage", call, "afterStorage");
                return;
            }
            work.execute(() -> copy(call));
        });
    }

    @PermissionCallback
    private void afterStorage(PluginCall call) {
        // Checked again because the user may have denied the prompt.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            work.execute(() -> copy(call));
        } else {
            call.reject("denied");
        }
    }

    private File source(String uri) throws IOException {
        if (uri == null) throw new IOException("bad");
        String raw = Uri.parse(uri).getPath();
        if (raw == null) throw new IOException("bad");
        // Canonicalizing resolves ".." segments and symlinks before the prefix test, so a path
        // such as cache/../files/x is rejected.
        File file = new File(raw).getCanonicalFile();
        // Confine reads to the app's own cache.
        String root = getContext().getCacheDir().getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root) || !file.isFile()) {
            throw new IOException("bad");
        }
        return file;
    }

    private void copy(PluginCall call) {
        try {
            File from = source(call.getString("uri"));
            // Separators, characters reserved in file names and control characters become
            // underscores, so "a/b:c.txt" is saved as "a_b_c.txt". Without a name, the cached
            // file's own name is used.
            String name = call.getString("name", from.getName()).replaceAll(
                "[\\\\/:*?\"<>|\\p{Cntrl}]",
                "_"
            );
            String mime = call.getString("mime", "application/octet-stream");

            // Only image and video types are offered to the media collections; every other type
            // goes to Downloads.
            boolean media = mime.startsWith("image/") || mime.startsWith("video/");
            String place;

            // place starts as "downloads" and becomes "gallery" only after a media insert
            // succeeds. The check below therefore writes to Downloads both for non-media files and
            // for media the OS refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                place = "downloads";
                if (media) {
                    try {
                        insert(
                            from,
                            name,
                            mime,
                            mime.startsWith("image/")
                                ? MediaStore.Images.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                )
                                : MediaStore.Video.Media.getContentUri(
                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                ),
                            (mime.startsWith("image/")
                                    ? Environment.DIRECTORY_PICTURES
                                    : Environment.DIRECTORY_MOVIES) +
                            "/Duoliao"
                        );
                        place = "gallery";
                    } catch (IllegalArgumentException ignored) {
                        // OS refuses unusual MIME types for media collections: fall
                        // through to Downloads below.
                    }
                }
                if (place.equals("downloads")) {
                    insert(
                        from,
                        name,
                        mime,
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        Environment.DIRECTORY_DOWNLOADS + "/Duoliao"
                    );
                }
            } else {
                place = media ? "gallery" : "downloads";
                String type = !media
                    ? Environment.DIRECTORY_DOWNLOADS
                    : mime.startsWith("image/")
                        ? Environment.DIRECTORY_PICTURES
                        : Environment.DIRECTORY_MOVIES;
                File directory = new File(Environment.getExternalStoragePublicDirectory(type), FOLDER);
                // A folder that cannot be created raises an IOException, which the outer catch
                // reports as "failed".
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("folder");
                }
                File to = free(directory, name);
                try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                    pipe(in, out);
                }
                // The scan registers the new file so gallery and file apps list it without waiting
                // for the system to index it.
                MediaScannerConnection.scanFile(getContext(), new String[] { to.getAbsolutePath() }, new String[] { mime }, null);
            }

            // Move semantics: the cached copy does not linger once the user saved it.
            if (!from.delete()) from.deleteOnExit();

            // Reached only after a successful copy; any exception skips the delete above and
            // leaves the cached file in place.
            JSObject result = new JSObject();
            result.put("place", place);
            call.resolve(result);
        } catch (Exception storageError) {
            // Every failure, including a source path outside the cache, reaches the web side as
            // the same "failed" code with the exception attached.
            call.reject("failed", storageError);
        }
    }

    // The row is created with IS_PENDING set so other apps do not see a half-written file. The
    // bytes are streamed in, and clearing the flag publishes the file under the given relative
    // folder.
    private void insert(File from, String name, String mime, Uri collection, String relative) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IOException("insert");
        // A failure after insert must not leave a pending row behind.
        try {
            try (InputStream in = new FileInputStream(from); OutputStream out = resolver.openOutputStream(item)) {
                if (out == null) throw new IOException("open");
                pipe(in, out);
            }
        } catch (IOException | RuntimeException copyError) {
            resolver.delete(item, null, null);
            throw copyError;
        }

        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(item, done, null, null);
    }

    // Duplicate suffixing: a save never overwrites an existing file.
    private static File free(File directory, String name) {
        // Example: if "photo.jpg" exists, "photo (1).jpg" is tried, then "photo (2).jpg", until a
        // name is free. A name with its only dot at the start, such as ".profile", keeps that dot
        // in the stem and gives ".profile (1)".
        File candidate = new File(directory, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int index = 1;
        while (candidate.exists()) {
            candidate = new File(directory, stem + " (" + index + ")" + ext);
            index++;
        }
        return candidate;
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        // The loop copies 64 KiB at a time until read returns -1. Neither stream is closed here;
        // the callers' try-with-resources blocks close them.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }
}
