package pt.aldalor.thesam;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the back-office stand-in for a test and waits for the app's answers on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh stand-in on a free port, loaded from stubs/backend/data.json; the app's requests go to it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start(0, new File("stubs/backend/data.json"));
        System.setProperty("thesam.backend", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
