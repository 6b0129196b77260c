/*
 * Builds a player for the link in the intent and chooses the AES key before preparing the HLS
 * source. The data URI takes precedence over content_link. An explicit content_key takes
 * precedence over the live key of the channel named by ChanID.
 */
package com.syvitra.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays one HLS link full screen: a live channel (data URI and ChanID, keyed by the channel), a
 * recording (content_key) or a catch-up or on-demand show (content_link, no key).
 */
public class PlayerActivity extends Activity {
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null)
            uri = Uri.parse(intent.getStringExtra("content_link"));
        String key = intent.getStringExtra("content_key");
        // ChanID defaults to 0, and GetChannel then returns null unless some channel has cid 0. In
        // that case a link without content_key plays with no key.
        Channel channel = MainActivity.GetTvServices().GetChannel(intent.getIntExtra("ChanID", 0));
        if (key == null && channel != null)
            key = channel.live_sec_key;
        String title = intent.getStringExtra("ConDisplay");
        if (title != null)
            setTitle(title);

        CustomFactory factory = new CustomFactory(this, "exoplayer-codelab");
        // Set before prepare so the key request made during playback finds it. A null key sends
        // every request to the network.
        factory.key = key;
        player = new SimpleExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // The two false flags keep the current position and state. Because play-when-ready is
        // already on, playback starts as soon as enough data is buffered.
        player.prepare(new HlsMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri)), false, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoders and the sources the player holds. The player is created once in
        // onCreate.
        player.release();
    }
}
