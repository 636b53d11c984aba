package com.dorsaza.abinbev;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The run command, playing the web page: mvn -B -q test -Prun -Dcalls=FILE. Starts MainActivity, sends each
 * call of FILE (one a line: Service action [json-args]; # starts a comment) through Cordova's bridge, and
 * prints every answer as it arrives with the call it belongs to. Waits for each call's first answer and for the
 * app to settle, up to 15 s, or until the app has been idle for 1 s (a call that answers nothing), and after the
 * last call for later ones. With AWSPlugin or PluginOfertas calls it starts LocalS3
 * over the folder -Ds3dir (default examples/s3); with PluginOfertas calls the realtime database stand-in
 * loads -Dfirebase.database.file (default examples/ofertas-db.json); with qPayAndroidPlugin calls it starts the qPay gateway stand-in
 * (LocalQpay) and pairs a reader with the phone, the BBPOS reader stand-in holding the card -Dbbdevice.card; with
 * rentetorPlugin calls it starts the Rentetor gateway stand-in (LocalRentetor) and pairs the QPOS reader stand-in,
 * holding the card -Dqpos.card; when the app opens the signature screen, it signs and sends there as a user does,
 * saving a picture of the screen in the folder -Dscreens (default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCalls {
    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) lines.add(line.trim());
        }
        boolean ofertas = lines.stream().anyMatch(l -> l.startsWith("PluginOfertas "));
        boolean s3 = ofertas || lines.stream().anyMatch(l -> l.startsWith("AWSPlugin "));
        if (ofertas && System.getProperty("firebase.database.file") == null) System.setProperty("firebase.database.file", "examples/ofertas-db.json");
        boolean qpay = lines.stream().anyMatch(l -> l.startsWith("qPayAndroidPlugin "));
        if (qpay) LocalQpay.pairReader();
        boolean rentetor = lines.stream().anyMatch(l -> l.startsWith("rentetorPlugin "));
        if (rentetor) LocalRentetor.pairReader();
        try (LocalS3 server = s3 ? new LocalS3(Paths.get(System.getProperty("s3dir", "examples/s3"))) : null;
             LocalQpay gateway = qpay ? new LocalQpay() : null;
             LocalRentetor rentetorGateway = rentetor ? new LocalRentetor() : null) {
            CordovaJs js = new CordovaJs(MainActivity.class);
            Map<String, String> calls = new HashMap<>();
            for (String line : lines) {
                String[] p = line.split("\\s+", 3);
                String id = js.send(p[0], p[1], p.length > 2 ? p[2] : "[]");
                calls.put(id, line);
                if (!printUntil(js, calls, id, 15000, rentetorGateway)) System.out.println(line + "  =>  no answer yet");
            }
            printUntil(js, calls, null, 3000, rentetorGateway);
        }
    }

    /**
     * Prints the answers as they arrive, until one for the call 'id' came (true) and the app settled (idle
     * for 0.2 s), the app has been idle for 1 s without it, or ms passed.
     */
    private static boolean printUntil(CordovaJs js, Map<String, String> calls, String id, long ms, LocalRentetor rentetor) throws Exception {
        long end = System.currentTimeMillis() + ms, idleSince = System.currentTimeMillis();
        boolean answered = false;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - idleSince < (answered ? 200 : 1000)) {
            String played = rentetor == null ? null : rentetor.signIfAsked(js.activity, new File(System.getProperty("screens", "target/screens")));
            if (played != null) {
                System.out.println("    " + played);
                idleSince = System.currentTimeMillis();
            }
            for (CordovaJs.Result r : js.poll()) {
                System.out.println(calls.get(r.callbackId) + "  =>  " + r);
                answered |= r.callbackId.equals(id);
                idleSince = System.currentTimeMillis();
            }
            if (busy()) idleSince = System.currentTimeMillis();
            Thread.sleep(10);
        }
        return answered;
    }

    /** Runs step every 5 ms until neither it (true: it did something) nor the app has worked for idleMs, at most maxMs. */
    static void settle(long idleMs, long maxMs, Callable<Boolean> step) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        for (long idleSince = System.currentTimeMillis(); System.currentTimeMillis() - idleSince < idleMs && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (step.call() || busy()) idleSince = System.currentTimeMillis();
        }
    }

    /**
     * The app works: its main looper has tasks due or due within 20 s, an AsyncTask is queued or running, one of its
     * worker threads (coroutines' too) runs something rather than waits for work, or a coroutine waits for a delay.
     */
    static boolean busy() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) return true;
        long next = main.getNextScheduledTaskTime().toMillis();
        if (next > 0 && next - SystemClock.uptimeMillis() < 20000) return true;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;   // a task handed on, not yet picked up
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String name = t.getKey().getName();
            if (name.equals("kotlinx.coroutines.DefaultExecutor")) return true;
            if (!name.startsWith("AsyncTask #") && !name.startsWith("pool-") && !name.startsWith("Thread-")
                && !name.startsWith("DefaultDispatcher-worker-")) continue;
            if (Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask") || f.getMethodName().equals("tryPark"))) return true;
        }
        return false;
    }
}
