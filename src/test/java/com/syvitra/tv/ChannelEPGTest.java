/*
 * Checks ChannelEPG's formatted texts, name shortening, recording link, time window and repeat
 * check. The default zone is set to UTC so that the epoch-based times always give the same
 * strings.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChannelEPGTest {
    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        // Epoch 0 is Thursday 1 January 1970 at 00:00 UTC, so the expected strings hold only in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        // Restored so that later tests in the same JVM see the machine's own zone.
        TimeZone.setDefault(zone);
    }

    private static ChannelEPG entry(String name, String id) {
        // Start 0 and end 5400 seconds make a 90-minute show, so the end formats as 01:30AM.
        return new ChannelEPG(name, "0", "5400", "A film", "Movie,Drama", "u", "true", "p", 7, id, "", "");
    }

    @Test
    public void formatsTimesTypesNameAndLink() {
        ChannelEPG epg = entry("An Extremely Long Feature Film Title", "");
        assertEquals("Thu 01 12:00", epg.formattedStart);
        assertEquals("01:30AM", epg.formattedEnd);
        assertEquals("Thu 01 12:00-01:30AM An Extremely Long Feature Film Title", epg.formattedEPG);
        assertEquals("[ Movie Drama] A film", epg.formattedDesc);
        // The display name is shortened, here to its first 25 characters, while the full title
        // stays in fullname.
        assertEquals("An Extremely Long Feature", epg.name);
        assertEquals("An Extremely Long Feature Film Title", epg.fullname);
        assertEquals("p/u", epg.recordingUrl);
        // The window includes its start second and excludes its end second.
        assertTrue(epg.duringTime(0));
        assertFalse(epg.duringTime(5400));
    }

    @Test
    public void repeatedNeedsTheSameIdAndFullName() {
        ChannelEPG first = entry("Ocean Life", "EP1");
        assertTrue(ChannelEPG.IsRepeated(entry("Ocean Life", "EP1"), Arrays.asList(first)));
        // A different full name, or a different id, each make the entry count as a new show.
        assertFalse(ChannelEPG.IsRepeated(entry("Ocean Life 2", "EP1"), Arrays.asList(first)));
        assertFalse(ChannelEPG.IsRepeated(entry("Ocean Life", "EP2"), Arrays.asList(first)));
    }
}
