package org.obnerex.messenger;

import android.content.Context;
import android.media.MediaDataSource;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;

final class AttachmentStream extends MediaDataSource {
    static final long LIMIT = 200L * 1024 * 1024;

    private final TrackCache cache;

    AttachmentStream(TrackCache cache) {
        this.cache = cache;
    }

    static AttachmentStream of(Context context, String scope, URL url) {
        return new AttachmentStream(new TrackCache(new File(context.getCacheDir(), "tracks"), scope, url, AttachmentStream::open, LIMIT));
    }

    private static HttpURLConnection open(URL url, long start) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + start + "-");
        if (CookieHandler.getDefault() == null) {
            // Without a Java cookie handler, borrow the WebView's cookies for this URL.
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    @Override
    public long getSize() throws IOException {
        return cache.size();
    }

    @Override
    public int readAt(long at, byte[] data, int offset, int length) throws IOException {
        return cache.readAt(at, data, offset, length);
    }

    @Override
    public void close() {
        cache.close();
    }
}
