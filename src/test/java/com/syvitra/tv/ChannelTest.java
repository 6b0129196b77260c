/*
 * Checks Channel's guide navigation, live-path parsing and catch-up detection. The channel is
 * built with no services object and given a hand-made guide array.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChannelTest {
    private static Channel channel(String... avail) throws Exception {
        Channel channel = new Channel(null, "101", "News One", "news.png", "101", "1");
        channel.epgArray = new JSONArray();
        for (int i = 0; i < avail.length; i++)
            channel.epgArray.put(new JSONObject().put("name", "Show " + i).put("start", "" + i * 100)
                    .put("end", "" + (i + 1) * 100).put("desc", "").put("url", "c/" + i).put("type", "")
                    .put("avail", avail[i]));
        return channel;
    }

    @Test
    public void guideIndexAndPreviousAndNextTimes() throws Exception {
        Channel channel = channel("true", "true", "true");
        // 150 lies inside 100-200, which is entry 1. 300 is the end of the last entry, so it falls
        // outside every entry and gives -1.
        assertEquals(1, channel.GetIndexforEPG(150));
        assertEquals(2, channel.GetIndexforEPG(250));
        assertEquals(-1, channel.GetIndexforEPG(300));
        assertEquals(100, channel.GetPrevProgramGuide(250));
        assertEquals("Show 1", channel.GetProgramRunning(100));
        assertEquals(200, channel.GetNextProgramGuide(150));
        // Past the guide, the time is returned unchanged. Before the second entry's start, the
        // previous start is 0.
        assertEquals(500, channel.GetNextProgramGuide(500));
        assertEquals(0, channel.GetPrevProgramGuide(150));
        assertEquals(0, channel.GetPrevProgramGuide(50));
    }

    @Test
    public void livePathGivesTheUrlAndTheSixteenCharacterKey() throws Exception {
        Channel channel = channel();
        // The KEY- segment is removed from the URL, and its 16 characters become the live key.
        channel.ParseLivePath("http://s:1/", "live/101/KEY-abcdefghijklmnop/index.m3u8");
        assertEquals("http://s:1/live/101/index.m3u8", channel.liveUrl);
        assertEquals("abcdefghijklmnop", channel.live_sec_key);
    }

    @Test
    public void catchUpIsFoundOnceAndRemembered() throws Exception {
        assertTrue(channel("false", "true").isOnDemandAvailable());
        Channel none = channel("false", "false");
        assertFalse(none.isOnDemandAvailable());
        none.epgArray.getJSONObject(0).put("avail", "true");
        // The first answer is remembered, so setting avail afterwards does not change the result.
        assertFalse(none.isOnDemandAvailable());
    }
}
