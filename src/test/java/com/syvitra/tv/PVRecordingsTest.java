/*
 * Plain JUnit tests, with no Android runner, of how PVRecordings reads a schedule's JSON fields,
 * its offset and its recordings.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PVRecordingsTest {
    /**
     * Schedule 5 on channel 102 runs from 1000 to 4600, a span of 3600 seconds, with the given
     * offset and recordings array.
     */
    private static PVRecordings schedule(int offset, JSONArray rec) throws Exception {
        return new PVRecordings(new JSONObject().put("recid", "5").put("cid", "102").put("title", "Film")
                .put("start", "1000").put("end", "4600").put("offset", "" + offset).put("rec", rec));
    }

    @Test
    public void offsetGivesTheSeriesFields() throws Exception {
        PVRecordings once = schedule(0, new JSONArray());
        assertFalse(once.IsSeries);
        assertFalse(once.isAvailable);
        // In the expected values the low byte matches maxBeforeRoll, 0x0A for 10 and 0x14 for 20,
        // while the next byte differs between repeatInterval 0 and 1.
        PVRecordings weekly = schedule(0x0100020A, new JSONArray());
        assertTrue(weekly.IsSeries);
        assertEquals(0, weekly.repeatInterval);
        assertEquals(10, weekly.maxBeforeRoll);
        PVRecordings daily = schedule(0x01000114, new JSONArray());
        assertEquals(1, daily.repeatInterval);
        assertEquals(20, daily.maxBeforeRoll);
    }

    @Test
    public void recordingsAreReadWithTheirLinksAndKeys() throws Exception {
        // One recording with id 5.1000 makes the schedule available; recordId is expected to be
        // the schedule's recid 5.
        PVRecordings r = schedule(0, new JSONArray().put(new JSONObject().put("recid", "5.1000")
                .put("link", "http://h/pvr/5/1000/index.m3u8").put("key", "k")));
        assertTrue(r.isAvailable);
        assertEquals(5, r.recordId);
        assertEquals(3600, r.endepoch - r.startepoch);
        assertEquals("5.1000", r.listRecordings.get(0).recid);
        assertEquals("k", r.listRecordings.get(0).key);
    }
}
