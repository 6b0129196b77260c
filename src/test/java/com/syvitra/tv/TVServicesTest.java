/*
 * Tests of TVServices covering sign-in failure states, the connection error shown by MainActivity,
 * a plain HTTP request through MyHttpClient, mapping spoken words to command codes and channels,
 * and favourites kept through the service's saver. Each test first prepares its setup with Backend
 * or Host, then builds the objects it checks.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TVServicesTest {
    @Test
    public void signInStatesForAnEmptyUserAndAWrongPassword() throws Exception {
        Backend.withUser(null, null);
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        // With no saved login, initialization fails and the state is ERROR_EMPTY_USER.
        assertFalse(tv.InitalizeTVInfo());
        assertEquals(TVServices.ERROR_EMPTY_USER, tv.GetState());

        // A saved password that does not match gives INVALID_USER_PASS instead.
        tv.saver.SaveUserPass("demo", "wrong12");
        assertFalse(tv.InitalizeTVInfo());
        assertEquals(TVServices.INVALID_USER_PASS, tv.GetState());
    }

    @Test
    public void anUnreachableBackEndIsShownAndRetried() throws Exception {
        Host host = Backend.withUser("demo", "secret7");
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves a port with nothing
        // listening, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        SaveInformation saver = new SaveInformation();
        saver.loadData(RuntimeEnvironment.getApplication());
        saver.SaveServerIP("https://localhost:" + closed);

        MainActivity main = host.start(MainActivity.class, null);
        TextView status = main.findViewById(R.id.status);
        // Waits until the status text starts with "Error".
        host.settle(() -> status.getText().toString().startsWith("Error"));
        assertEquals(TVServices.ERROR_CONNECTION_ERROR, MainActivity.mainTVServices.GetState());
        // The message carries code -3, the server address and a retry notice.
        assertEquals("Error: -3 no answer from https://localhost:" + closed + ", retrying ... ", status.getText().toString());
    }

    @Test
    public void aPlainHttpClientReachesTheBackEnd() throws Exception {
        Backend.withUser(null, null);
        MyHttpClient client = new MyHttpClient(false, RuntimeEnvironment.getApplication(),
                Backend.URL.replace("https", "http") + "/live/101/index.m3u8");
        client.GetOutputStream().close();
        assertEquals(200, client.GetResponseCode());
    }

    @Test
    public void spokenCommandsAndChannels() throws Exception {
        new Host();
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        // Words and codes pair by index: exit -1 up to Favourites -5, and an unknown word gives 0.
        // Each word is also the failure message.
        String[] words = {"exit", "demand", "live", "recordings", "Favourites", "hello"};
        int[] codes = {-1, -2, -3, -4, -5, 0};
        for (int i = 0; i < words.length; i++)
            assertEquals(words[i], codes[i], tv.FindMatchingCommand(words[i]));

        tv.listChannels = Arrays.asList(new Channel(tv, "101", "News One", "", "101", "1"),
                new Channel(tv, "103", "Kids Zone", "", "103", "3"));
        // The number comes from the words even though no channel has number 42.
        assertEquals(42, tv.FindMatchingChan(new String[]{"channel", "42"}));
        // "kids" matches the Kids Zone name and returns 3, that channel's last constructor
        // argument.
        assertEquals(3, tv.FindMatchingChan(new String[]{"kids"}));
        // The exit command wins over the News One name match, giving -1.
        assertEquals(-1, tv.FindMatchingChan(new String[]{"news", "exit"}));
        assertEquals(0, tv.FindMatchingChan(new String[]{"weather"}));
    }

    @Test
    public void favouritesFollowTheChannelsAndAreStored() throws Exception {
        new Host();
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        tv.listChannels = Arrays.asList(new Channel(tv, "101", "News One", "", "101", "1"),
                new Channel(tv, "103", "Kids Zone", "", "103", "3"));
        // 999 has no channel and is refused. The list ends up 101, 103 even though 103 was added
        // first.
        assertTrue(tv.AddFavoriteChannel(103));
        assertTrue(tv.AddFavoriteChannel(101));
        assertFalse(tv.AddFavoriteChannel(999));
        assertEquals(Arrays.asList(101, 103), tv.saver.GetListFavorite());
        // Removing 101 leaves only 103 stored.
        assertTrue(tv.RemoveFavoriteChannel(101));
        assertEquals(Arrays.asList(103), tv.saver.GetListFavorite());
    }
}
