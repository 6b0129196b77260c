/*
 * Supplies the data sources the HLS player reads through. Each source it creates wraps one network
 * source. On each open it chooses between two sources. When a non-empty key is set and the
 * requested path ends in ".key", it serves the key string from memory. Otherwise it passes the
 * request to the network. The key field is read at every open, so it must be set before playback
 * requests the key. Reads and close go to whichever source the latest open chose.
 */
package com.syvitra.tv;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Data sources for the HLS player. A keyed stream declares AES-128 with a key URI ending in
 * ".key"; its key is the channel's 16 characters (see Channel.SetLiveKey), so the app answers
 * that request itself instead of fetching it. Everything else goes to the network.
 */
public class CustomFactory implements DataSource.Factory {
    /**
     * Read at each open, not copied when a source is created. A null or empty value sends key
     * requests to the network as well.
     */
    public String key;
    private final DataSource.Factory upstream;

    public CustomFactory(Context context, String userAgent) {
        // DefaultDataSource picks a reader by URI scheme and uses this HTTP factory, with the
        // given user agent, for http and https links.
        upstream = new DefaultDataSource.Factory(context,
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
    }

    @Override
    public DataSource createDataSource() {
        return new KeyDataSource(upstream.createDataSource());
    }

    class KeyDataSource implements DataSource {
        private final DataSource network;
        private DataSource current;
        private Uri uri;

        KeyDataSource(DataSource network) {
            this.network = network;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            network.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            String path = uri.getPath();
            // ISO-8859-1 turns each character below 256 into one byte, so a 16-character key gives
            // the 16 bytes that AES-128 needs.
            if (key != null && key.length() > 0 && path != null && path.endsWith(".key"))
                current = new ByteArrayDataSource(key.getBytes(StandardCharsets.ISO_8859_1));
            else
                current = network;
            return current.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return current.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            // Returns the URI of the latest open whichever source served it, and keeps it after
            // close.
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (current != null)
                current.close();
            // Cleared so that a second close does nothing.
            current = null;
        }
    }
}
