package com.syvitra.tv;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the back-end stand-in of stubs/, started once for the run at the app's server_url. */
final class Backend {
    static final String URL = "https://localhost:47443";

    static void start() throws Exception {
        if (System.getProperty("syvitra.backend") != null)
            return;
        File log = new File("target/stubs-test.log");
        Process process = new ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true)
                .redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !(log.exists() && Files.readString(log.toPath()).contains("listening")); i++)
            Thread.sleep(50);
        System.setProperty("syvitra.backend", "started");
    }

    /** A fresh app whose stored user is the given one, as LoginActivity leaves it. */
    static Host withUser(String user, String pass) throws Exception {
        start();
        MainActivity.mainTVServices = null;
        Host host = new Host();
        host.stepMillis = 100;
        SaveInformation saver = new SaveInformation();
        saver.loadData(RuntimeEnvironment.getApplication());
        if (user != null)
            saver.SaveUserPass(user, pass);
        return host;
    }

    /** The app started from MainActivity, signed in to the stand-in and done loading. */
    static Host signedIn() throws Exception {
        Host host = withUser("demo", "secret7");
        MainActivity main = host.start(MainActivity.class, null);
        host.settle(() -> main.mAuthTask != null && main.mAuthTask.getStatus() == android.os.AsyncTask.Status.FINISHED
                && MainActivity.mainTVServices.GetState() == TVServices.TV_READY);
        return host;
    }
}
