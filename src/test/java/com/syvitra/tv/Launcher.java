package com.syvitra.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the app's start under Robolectric for ./start. Starts MainActivity, then does the
 * steps in LAUNCHER_STEPS (see README) at a user's pace, printing each screen after every step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.start(MainActivity.class, null);
        String steps = System.getenv().getOrDefault("LAUNCHER_STEPS", "");
        for (String step : ("wait:1 " + steps).trim().split("\\s+")) {
            System.out.println("\n>>> " + step);
            host.step(step);
            host.print();
        }
    }
}
