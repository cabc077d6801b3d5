/*
 * Holds validation and clamping helpers for media picking, sharing and HEIC conversion, plus the
 * share limits of 10 files and 50 MiB per file. Each helper turns caller-supplied names, ids or
 * paging numbers into bounded values, a fallback, null or false.
 */
package org.obnerex.messenger;

import java.util.regex.Pattern;

final class MediaRules {

    static final int SHARE_FILES_MAX = 10;
    static final long SHARE_FILE_MAX_BYTES = 50L * 1024 * 1024;
    static final String ALL_VIDEOS = "videos";

    private static final int NAME_MAX = 120;
    private static final int SAMPLE_MAX = 4096;
    private static final Pattern UNSAFE = Pattern.compile("[\\p{Cntrl}\\\\/:*?\"<>|]");
    private static final Pattern BATCH = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern ALBUM = Pattern.compile("^-?[0-9]{1,20}$");

    private MediaRules() {}

    // True only when the accepted types include both image/* and video/*.
    static boolean photoAndVideo(String[] types) {
        if (types == null) return false;
        boolean image = false;
        boolean video = false;
        for (String type : types) {
            if (type == null) continue;
            for (String item : type.split(",")) {
                String kind = item.trim();
                image |= kind.equals("image/*");
                video |= kind.equals("video/*");
            }
        }
        return image && video;
    }

    // Strips any path and unsafe characters. Keep a readable suffix when clipping.
    static String safeName(String name, String fallback) {
        String result = name == null ? "" : name;
        // Keeps only the text after the last / or \, so a/b\c.txt becomes c.txt; when neither
        // occurs the index is -1 and the whole name is kept.
        int start = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        result = UNSAFE.matcher(result.substring(start + 1)).replaceAll("_").trim();
        // Empty names and names made only of dots, such as "..", return the fallback.
        if (result.isEmpty() || result.matches("\\.+")) return fallback;
        if (result.length() <= NAME_MAX) return result;

        int dot = result.lastIndexOf('.');
        // An extension of up to 10 characters including the dot is kept: a 130-character name
        // ending in .jpeg becomes its first 115 characters plus .jpeg, 120 in total. A dot at
        // index 0 is not treated as an extension.
        String extension = dot > 0 && result.length() - dot <= 10 ? result.substring(dot) : "";
        return result.substring(0, NAME_MAX - extension.length()) + extension;
    }

    static boolean batchId(String value) {
        return value != null && BATCH.matcher(value).matches();
    }

    static int pageLimit(Integer value) {
        // null gives 60; other values are clamped to 1..120, so 0 gives 1 and 500 gives 120.
        return value == null ? 60 : Math.max(1, Math.min(120, value));
    }

    static int pageOffset(Integer value) {
        return value == null ? 0 : Math.max(0, value);
    }

    static boolean allVideos(String value) {
        return value != null && ALL_VIDEOS.equals(value.trim());
    }

    static String albumId(String value) {
        // After trimming, accepts an optional minus sign and 1 to 20 digits; anything else,
        // including an empty value, yields null.
        String result = value == null ? "" : value.trim();
        return ALBUM.matcher(result).matches() ? result : null;
    }

    static boolean needsJpeg(String type) {
        return "image/heic".equals(type) || "image/heif".equals(type);
    }

    static String jpegName(String value) {
        String safe = safeName(value, "photo");
        int dot = safe.lastIndexOf('.');
        // IMG.HEIC becomes IMG.jpg; a name whose only dot is at index 0, like .hidden, becomes
        // .hidden.jpg.
        return (dot > 0 ? safe.substring(0, dot) : safe) + ".jpg";
    }

    static int sampleFor(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / sample > SAMPLE_MAX) sample *= 2;
        return sample;
    }
}
