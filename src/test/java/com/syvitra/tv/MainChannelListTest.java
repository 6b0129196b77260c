/*
 * Checks that the guide's repeating mStatusChecker tick is neither duplicated by leaving and
 * returning nor left queued after the guide closes, and that a channel with no stream is not
 * played.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainChannelListTest {
    /** The guide's ticks waiting on the main looper. */
    private static int ticks(MainChannelList guide) {
        // Walks the main looper's pending messages through MessageQueue's private mMessages head
        // and each message's next link, counting those whose callback is the guide's checker.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next"))
            n += m.getCallback() == guide.mStatusChecker ? 1 : 0;
        return n;
    }

    @Test
    public void leavingAndReturningKeepsOneTickAndClosingEndsIt() throws Exception {
        Host host = Backend.signedIn();
        MainChannelList guide = (MainChannelList) host.step("key:ENTER");
        host.step("launch:ShowApps");
        // BACK from ShowApps must return the same guide instance with exactly one tick queued; a
        // second BACK closes it and leaves none.
        assertSame(guide, host.step("key:BACK"));
        assertEquals(1, ticks(guide));

        host.step("key:BACK");
        assertEquals(0, ticks(guide));
    }

    @Test
    public void aChannelWithoutAStreamIsNotPlayed() throws Exception {
        Host host = Backend.signedIn();
        // As when GetEPG lists no stream for the channel.
        MainActivity.mainTVServices.GetChannel(101).liveUrl = null;
        Activity guide = host.step("key:ENTER");
        // With liveUrl null, selecting row 0 must leave the guide current.
        assertSame(guide, host.step("item:0"));
    }
}
