/*
 * Checks that a recording plays only with its own key: the same link is played twice on one Host,
 * first with the recording's key and then with another.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Starts PlayerActivity with the link as both data and content_link, then waits until the
     * player is ready or has failed.
     */
    private static Player play(Host host, String link, String key) throws Exception {
        PlayerActivity player = host.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlayerActivity.class).setData(android.net.Uri.parse(link)).putExtra("IsLive", false)
                .putExtra("ChanID", 0).putExtra("content_link", link).putExtra("content_key", key));
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        host.settle(() -> exo.getPlaybackState() == Player.STATE_READY || exo.getPlayerError() != null);
        return exo;
    }

    @Test
    public void aRecordingPlaysWithItsOwnKeyAndNotWithAnother() throws Exception {
        Host host = Backend.signedIn();
        PVRecordings.PVRRecording recording = MainActivity.mainTVServices.findRecording2(2).listRecordings.get(0);
        Player right = play(host, recording.link, recording.key);
        assertNull(right.getPlayerError());
        assertEquals(Player.STATE_READY, right.getPlaybackState());

        // With the wrong key the player is expected to end idle rather than ready.
        Player wrong = play(host, recording.link, "0123456789abcdef");
        assertEquals(Player.STATE_IDLE, wrong.getPlaybackState());
    }
}
