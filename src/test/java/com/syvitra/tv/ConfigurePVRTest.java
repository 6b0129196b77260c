/*
 * Drives the ConfigurePVR form through Host steps against the test back end, then reads the stored
 * schedule back from the back end's list. One test checks how the spinner choices map to the
 * offset code and the end time. The other checks that a past start is refused with a toast and
 * that nothing is stored.
 */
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
    /**
     * Tomorrow, in the default zone, at the given hour and minute with zero seconds, so its epoch
     * seconds can be compared exactly with startepoch.
     */
    static Calendar tomorrowAt(int hour, int minute) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Fills the open form (spinner positions) and saves; returns the schedule that the back end
     * then lists for that channel and start.
     */
    static PVRecordings save(Host host, Calendar start, int channel, int duration, int freq, int max) throws Exception {
        Activity form = host.current();
        // The step string carries a 1-based month, and Host turns it into the 0-based month that
        // DatePicker expects.
        host.step(String.format("date:date_picker=%d-%d-%d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH)));
        // Minute spinner positions are tens of minutes: minute 0 picks position 0, and minute 30
        // would pick position 3.
        for (String step : new String[]{"select:channellist=" + channel, "select:starthour=" + start.get(Calendar.HOUR_OF_DAY),
                "select:startmin=" + start.get(Calendar.MINUTE) / 10, "select:duration=" + duration,
                "select:seriesfreq=" + freq, "select:seriesnum=" + max, "click:save"})
            host.step(step);
        // Stops waiting once the form finishes after a save, or once the past-date toast shows, so
        // both tests can share this helper.
        host.settle(() -> form.isFinishing() || "Invalid Start Date - ... ".equals(ShadowToast.getTextOfLatestToast()));
        int cid = MainActivity.mainTVServices.listChannels.get(channel).cid;
        // Matched by channel id and start second. Returns null when the back end stored nothing
        // that matches.
        for (PVRecordings r : MainActivity.mainTVServices.GetPVRRecordings())
            if (r.cid == cid && r.startepoch == start.getTimeInMillis() / 1000)
                return r;
        return null;
    }

    @Test
    public void offsetCodeAndEndTimeFollowTheForm() throws Exception {
        Host host = Backend.signedIn();
        host.start(ConfigurePVR.class, null);
        PVRecordings daily = save(host, tomorrowAt(6, 0), 1, 0, 2, 2);
        assertTrue(daily.IsSeries);
        assertEquals(1, daily.repeatInterval);
        // Series-count position 2 gives a limit of 20 in the offset's low byte, and frequency
        // position 2 gives the daily interval.
        assertEquals(20, daily.maxBeforeRoll);
        // Duration position 0 gives 1800 seconds, and position 7 below gives four hours.
        assertEquals(daily.startepoch + 1800, daily.endepoch);

        host.start(ConfigurePVR.class, null);
        // Frequency position 0 means a single recording, so IsSeries is false even though a count
        // was chosen.
        PVRecordings once = save(host, tomorrowAt(7, 0), 1, 7, 0, 1);
        assertFalse(once.IsSeries);
        assertEquals(once.startepoch + 4 * 3600, once.endepoch);
    }

    @Test
    public void aStartInThePastIsRefused() throws Exception {
        Host host = Backend.signedIn();
        Calendar yesterday = tomorrowAt(9, 0);
        // Tomorrow minus two days is yesterday at 09:00.
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        int before = MainActivity.mainTVServices.GetPVRRecordings().size();
        Activity form = host.start(ConfigurePVR.class, null);
        assertNull(save(host, yesterday, 1, 0, 0, 0));
        assertEquals("Invalid Start Date - ... ", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Reloads from the back end, proving that no schedule was sent rather than only that the
        // cached list did not change.
        MainActivity.mainTVServices.RetrivePVRRecording();
        assertEquals(before, MainActivity.mainTVServices.GetPVRRecordings().size());
    }
}
