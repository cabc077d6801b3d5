/*
 * Capacitor plugin that lets the web page browse device photos and videos and then copy one picked
 * item into app cache. Each plugin method first runs, on the UI thread, a check that the WebView's
 * current URL has the same scheme and authority as the configured server URL. Listings return
 * random keys that map to Items held in the shown or listed maps. choose looks up a key in those
 * maps and copies the bytes, or a JPEG re-encode, into a fresh cache directory. Queries and copies
 * run on one worker thread, thumbnails on a pool of four threads, and copies older than a day are
 * purged at load.
 */
package org.obnerex.messenger;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
	name = "RecentPhotos",
	permissions = {
		@Permission(alias = "chosen", strings = {Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}),
		@Permission(alias = "media", strings = {Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO}),
		@Permission(alias = "storage", strings = Manifest.permission.READ_EXTERNAL_STORAGE)}
)
/** Reads photos and videos on demand and shares only user-selected picker bytes. */
public class RecentPhotos extends Plugin {
	// MediaStore query pieces: the table of all external files, filters for images and videos or
	// for videos only, and a newest-first order with the id as tie-break so paging stays stable.
	static final Uri FILES = MediaStore.Files.getContentUri("external");
	static final String KINDS = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
		+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
		+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
	static final String VIDEOS = MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
		+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	static final String NEWEST = MediaStore.Files.FileColumns.DATE_ADDED
		+ " DESC, " + MediaStore.MediaColumns._ID + " DESC";
	// Requested thumbnail edge in pixels.
	private static final int THUMB = 256;
	// Copy limit of 1 GiB, which is 1,073,741,824 bytes.
	private static final long FILE_MAX_BYTES = 1024L * 1024 * 1024;
	// 24 hours is 86,400,000 ms.
	private static final long KEEP_MS = 24L * 60 * 60 * 1000;
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	private final ExecutorService thumbs = Executors.newFixedThreadPool(4);
	// Keys handed to the page, each mapped to the item it names. The page listing fills shown and
	// the file listing fills listed, and each is cleared when a new first page (offset 0) is asked
	// for.
	private final java.util.Map<String, Item> shown = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.Map<String, Item> listed =
		new java.util.concurrent.ConcurrentHashMap<>();

	record Item(Uri uri, String name, String mime, boolean video) {
	}

	@Override
	public void load() {
		work.execute(this::purge);
	}

	@Override
	protected void handleOnDestroy() {
		// shutdown stops new tasks, but tasks already queued still run.
		work.shutdown();
		thumbs.shutdown();
	}

	private boolean granted() {
		// On API 34 and later, access to user-selected items alone counts as granted. Otherwise
		// image access decides on API 33 and later, and storage access before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
			&& has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
			return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return has(Manifest.permission.READ_MEDIA_IMAGES);
		return getPermissionState("storage") == PermissionState.GRANTED;
	}

	private boolean has(final String permission) {
		return getContext().checkSelfPermission(permission)
			== android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	private boolean trusted() {
		final var current = getBridge().getWebView().getUrl();
		final var trusted = getBridge().getConfig().getServerUrl();
		if (current == null || trusted == null)
			return false;
		final var from = Uri.parse(current);
		final var allowed = Uri.parse(trusted);
		return allowed.getScheme() != null && allowed.getScheme().equals(from.getScheme())
			&& allowed.getEncodedAuthority() != null
			&& allowed.getEncodedAuthority().equals(from.getEncodedAuthority());
	}

	private void onPage(final PluginCall call, final Runnable action) {
		// WebView methods such as getUrl must be called on the UI thread, so both the check and
		// the action run there.
		getActivity().runOnUiThread(() -> {
			if (trusted()) {
				action.run();
				return;
			}
			call.reject("unavailable");
		});
	}

	@PluginMethod
	public void list(final PluginCall call) {
		onPage(call, () -> read(call));
	}

	private void read(final PluginCall call) {
		if (granted()) {
			page(call);
			return;
		}
		// Without a true request flag there is no prompt: the page gets an empty result marked
		// "ask".
		if (!Boolean.TRUE.equals(call.getBoolean("request"))) {
			call.resolve(empty());
			return;
		}
		// Picks the permission alias for the API level, and Capacitor calls asked once the user
		// has answered.
		requestPermissionForAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? "chosen"
			: Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage", call, "asked");
	}

	@PermissionCallback
	private void asked(final PluginCall call) {
		if (granted())
			page(call);
		else
			call.resolve(empty());
	}

	private static JSObject empty() {
		return new JSObject().put("photos", new JSArray()).put("more", false)
			.put("access", "ask");
	}

	private void page(final PluginCall call) {
		final int offset = MediaRules.pageOffset(call.getInt("offset"));
		final int limit = MediaRules.pageLimit(call.getInt("limit"));
		final String selected = MediaRules.albumId(call.getString("album"));
		final boolean allVideos = MediaRules.allVideos(call.getString("album"));
		// The query and the thumbnailing run on the worker thread. Clearing at offset 0 there
		// drops the keys of an earlier listing before new ones are issued.
		work.execute(() -> {
			if (offset == 0)
				shown.clear();
			final var resolver = getContext().getContentResolver();
			final var picked = new ArrayList<Item>();
			final var durations = new ArrayList<Long>();
			boolean more = false;
			// The filter is videos only for the all-videos album, otherwise images and videos,
			// narrowed to one bucket when an album id is given. The projected columns are read
			// back by index 0 to 4.
			try (var cursor = resolver.query(FILES, new String[]{MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.MediaColumns.DURATION}, allVideos ? VIDEOS : selected == null
						? KINDS : KINDS + " AND " + MediaStore.MediaColumns.BUCKET_ID + " = ?",
					selected == null ? null : new String[]{selected}, NEWEST)) {
				// An offset past the last row makes moveToPosition false, so the page is empty
				// with more false.
				if (cursor != null && cursor.moveToPosition(offset))
					do {
						// A full page with rows left over means another page exists.
						if (picked.size() == limit) {
							// With a limit of 30, reaching a 31st row sets more and stops without
							// reading that row.
							more = true;
							break;
						}
						final boolean video = cursor.getInt(3) == MediaStore.Files
							.FileColumns.MEDIA_TYPE_VIDEO;
						final var source = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						final String mime = cursor.getString(2);
						picked.add(new Item(ContentUris.withAppendedId(source, cursor.getLong(0)),
							cursor.getString(1), mime == null ? video ? "video/mp4"
								: "image/jpeg" : mime, video));
						// -1 marks an image or a video with no recorded duration, and such items
						// get no durationMs.
						durations.add(video && !cursor.isNull(4) ? cursor.getLong(4) : -1L);
					} while (cursor.moveToNext());
			} catch (final Exception ignored) {
				call.reject("unavailable");
				return;
			}
			final var preparing = new ArrayList<java.util.concurrent.Future<String>>();
			// Thumbnails are made in parallel, and their futures are collected in list order.
			for (final var item : picked)
				preparing.add(thumbs.submit(() -> thumb(resolver, item, THUMB)));
			final var photos = new JSArray();
			for (int i = 0; i < picked.size(); i++) {
				String preview = null;
				try {
					preview = preparing.get(i).get();
				} catch (final Exception ignored) {
				}
				// An item whose thumbnail failed or was null is left out and gets no key, so
				// photos can be shorter than the page.
				if (preview == null)
					continue;
				final var key = java.util.UUID.randomUUID().toString();
				shown.put(key, picked.get(i));
				final var item = new JSObject().put("key", key).put("preview", preview)
					.put("kind", picked.get(i).video() ? "video" : "image");
				if (durations.get(i) >= 0)
					item.put("durationMs", durations.get(i));
				photos.put(item);
			}
			call.resolve(new JSObject().put("photos", photos).put("more", more)
				.put("access", "granted"));
		});
	}

	@PluginMethod
	public void albums(final PluginCall call) {
		onPage(call, () -> {
			if (!granted()) {
				// Without media permission the page gets an empty album list rather than a
				// rejection.
				call.resolve(new JSObject().put("albums", new JSArray()));
				return;
			}
			work.execute(() -> {
				try {
					call.resolve(MediaLists.albums(getContext().getContentResolver()));
				} catch (final Exception ignored) {
					call.reject("unavailable");
				}
			});
		});
	}

	@PluginMethod
	public void files(final PluginCall call) {
		onPage(call, () -> {
			final int offset = MediaRules.pageOffset(call.getInt("offset"));
			// At most 60 entries per file page, whatever the requested limit.
			final int limit = Math.min(60, MediaRules.pageLimit(call.getInt("limit")));
			work.execute(() -> {
				try {
					if (offset == 0)
						listed.clear();
					// The listed map is passed in so the entries returned here can later be chosen
					// by key.
					call.resolve(MediaLists.files(getContext().getContentResolver(), offset,
						limit, listed));
				} catch (final Exception ignored) {
					call.reject("unavailable");
				}
			});
		});
	}

	static String thumb(final android.content.ContentResolver resolver, final Item item,
						final int side) throws Exception {
		final long id = ContentUris.parseId(item.uri());
		// API 29 and later scales through loadThumbnail. Earlier versions fetch the stored
		// MINI_KIND thumbnail by row id.
		final var base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			? resolver.loadThumbnail(item.uri(), new android.util.Size(side, side), null)
			: item.video()
				? MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
					MediaStore.Video.Thumbnails.MINI_KIND, null)
				: MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (base == null)
			return null;
		// Center crop to a square: 400×300 gives a 300 side starting at x 50, y 0.
		final int square = Math.min(base.getWidth(), base.getHeight());
		final var bitmap = Bitmap.createBitmap(base, (base.getWidth() - square) / 2,
			(base.getHeight() - square) / 2, square, square);
		final var bytes = new java.io.ByteArrayOutputStream();
		// JPEG at quality 74, Base64 on one line with no breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 74, bytes);
		return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
	}

	@PluginMethod
	public void settings(final PluginCall call) {
		onPage(call, () -> {
			getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getContext().getPackageName(), null)));
			call.resolve();
		});
	}

	@PluginMethod
	public void choose(final PluginCall call) {
		onPage(call, () -> copy(call));
	}

	private void copy(final PluginCall call) {
		final var key = call.getString("key");
		// A key from the photo listing is looked up in shown first, otherwise in listed.
		final var chosen = key == null ? null
			: (shown.containsKey(key) ? shown : listed).get(key);
		if (chosen == null) {
			call.reject("unavailable");
			return;
		}
		work.execute(() -> {
			// Each copy goes into its own randomly named directory, so equal file names never
			// collide.
			final File directory = new File(root(), java.util.UUID.randomUUID().toString());
			directory.mkdirs();
			// Types flagged by MediaRules.needsJpeg are decoded and re-encoded as JPEG with a JPEG
			// name. Others are copied byte for byte under a sanitized name, falling back to
			// video.mp4 or photo.jpg.
			final boolean converted = MediaRules.needsJpeg(chosen.mime());
			final File target = new File(directory,
				converted ? MediaRules.jpegName(chosen.name())
					: MediaRules.safeName(chosen.name(),
						chosen.video() ? "video.mp4" : "photo.jpg"));
			try {
				if (converted)
					decode(chosen.uri(), target);
				else
					copy(chosen.uri(), target);
				call.resolve(new JSObject().put("path", target.getAbsolutePath())
					.put("name", target.getName()).put("mime", converted ? "image/jpeg"
						: chosen.mime()).put("size", target.length()));
			} catch (final Exception ignored) {
				// Any failure, including the size limit, deletes the whole directory before
				// rejecting.
				remove(directory);
				call.reject("unavailable");
			}
		});
	}

	private void copy(final Uri source, final File target) throws Exception {
		try (final var input = getContext().getContentResolver().openInputStream(source);
			 final var output = new FileOutputStream(target)) {
			if (input == null)
				throw new IllegalStateException("stream");
			// Reads in 128 KiB chunks and checks the running total before each write.
			final var buffer = new byte[128 * 1024];
			long total = 0;
			int read;
			while ((read = input.read(buffer)) > 0) {
				total += read;
				if (total > FILE_MAX_BYTES)
					throw new IllegalStateException("size");
				output.write(buffer, 0, read);
			}
		}
	}

	private void decode(final Uri source, final File target) throws Exception {
		final Bitmap bitmap;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			bitmap = android.graphics.ImageDecoder.decodeBitmap(
				android.graphics.ImageDecoder.createSource(getContext().getContentResolver(),
					source), (decoder, info, entry) -> {
					// Forces a software bitmap rather than a hardware one, and downsamples by a
					// factor that MediaRules.sampleFor derives from the source size.
					decoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
					decoder.setTargetSampleSize(MediaRules.sampleFor(
						info.getSize().getWidth(), info.getSize().getHeight()));
				});
		} else
			try (final var input = getContext().getContentResolver().openInputStream(source)) {
				bitmap = android.graphics.BitmapFactory.decodeStream(input);
			}
		if (bitmap == null)
			throw new IllegalStateException("decode");
		try (final var output = new FileOutputStream(target)) {
			// Re-encodes at quality 95. A false return from compress becomes an exception so the
			// caller cleans up.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output))
				throw new IllegalStateException("encode");
		}
	}

	private File root() {
		return new File(getContext().getCacheDir(), "picked");
	}

	private static void remove(final File directory) {
		// Deletes depth first. listFiles gives null for a plain file, so that file is just
		// deleted.
		final var files = directory.listFiles();
		if (files != null)
			for (final var file : files)
				remove(file);
		directory.delete();
	}

	// Looks only at the top-level per-copy directories and deletes those last modified more than
	// KEEP_MS ago.
	private void purge() {
		final var files = root().listFiles();
		if (files == null)
			return;
		for (final var file : files)
			if (System.currentTimeMillis() - file.lastModified() > KEEP_MS)
				remove(file);
	}
}
