package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigurePVRTest {
    private static Calendar tomorrowAt(int hour) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /** Fills the form for channel position 1 (Movie Max) and saves; returns what the back end lists. */
    private static PVRecordings save(Host host, Calendar start, int duration, int freq, int max) throws Exception {
        Activity form = host.start(ConfigurePVR.class, null);
        host.step(String.format("date:date_picker=%d-%d-%d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH)));
        for (String step : new String[]{"select:channellist=1", "select:starthour=" + start.get(Calendar.HOUR_OF_DAY),
                "select:duration=" + duration, "select:seriesfreq=" + freq, "select:seriesnum=" + max, "click:save"})
            host.step(step);
        host.settle(form::isFinishing);
        for (PVRecordings r : MainActivity.mainTVServices.GetPVRRecordings())
            if (r.cid == 102 && r.startepoch == start.getTimeInMillis() / 1000)
                return r;
        return null;
    }

    @Test
    public void offsetCodeAndEndTimeFollowTheForm() throws Exception {
        Host host = Backend.signedIn();
        PVRecordings daily = save(host, tomorrowAt(6), 0, 2, 2);
        assertTrue(daily.IsSeries);
        assertEquals(1, daily.repeatInterval);
        assertEquals(20, daily.maxBeforeRoll);
        assertEquals(daily.startepoch + 1800, daily.endepoch);

        PVRecordings once = save(host, tomorrowAt(7), 7, 0, 1);
        assertFalse(once.IsSeries);
        assertEquals(once.startepoch + 4 * 3600, once.endepoch);
    }

    @Test
    public void aStartInThePastIsRefused() throws Exception {
        Host host = Backend.signedIn();
        Calendar yesterday = tomorrowAt(9);
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        int before = MainActivity.mainTVServices.GetPVRRecordings().size();
        Activity form = host.start(ConfigurePVR.class, null);
        host.step(String.format("date:date_picker=%d-%d-%d", yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH)));
        host.step("click:save");
        assertEquals("Invalid Start Date - ... ", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        MainActivity.mainTVServices.RetrivePVRRecording();
        assertEquals(before, MainActivity.mainTVServices.GetPVRRecordings().size());
    }
}
