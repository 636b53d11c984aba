package com.dorsaza.abinbev;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command, playing the web page: mvn -B -q test -Prun -Dcalls=FILE. Starts MainActivity, sends each
 * call of FILE (one a line: Service action [json-args]; # starts a comment) through Cordova's bridge, and
 * prints every answer as it arrives with the call it belongs to. Waits up to 15 s for each call's first
 * answer, and 3 s after the last call for later ones. With AWSPlugin calls it starts LocalS3 over the
 * folder -Ds3dir (default examples/s3); with qPayAndroidPlugin calls it starts the qPay gateway stand-in
 * (LocalQpay) and pairs a reader with the phone, the BBPOS reader stand-in holding the card -Dbbdevice.card.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) lines.add(line.trim());
        }
        boolean s3 = lines.stream().anyMatch(l -> l.startsWith("AWSPlugin "));
        boolean qpay = lines.stream().anyMatch(l -> l.startsWith("qPayAndroidPlugin "));
        if (qpay) LocalQpay.pairReader();
        try (LocalS3 server = s3 ? new LocalS3(Paths.get(System.getProperty("s3dir", "examples/s3"))) : null;
             LocalQpay gateway = qpay ? new LocalQpay() : null) {
            CordovaJs js = new CordovaJs(MainActivity.class);
            Map<String, String> calls = new HashMap<>();
            for (String line : lines) {
                String[] p = line.split("\\s+", 3);
                String id = js.send(p[0], p[1], p.length > 2 ? p[2] : "[]");
                calls.put(id, line);
                if (!printUntil(js, calls, id, 15000)) System.out.println(line + "  =>  no answer yet");
            }
            printUntil(js, calls, null, 3000);
        }
    }

    /** Prints the answers as they arrive, until one for the call 'id' came (true) or ms passed. */
    private static boolean printUntil(CordovaJs js, Map<String, String> calls, String id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        boolean answered = false;
        while (!answered && System.currentTimeMillis() < end) {
            for (CordovaJs.Result r : js.poll()) {
                System.out.println(calls.get(r.callbackId) + "  =>  " + r);
                answered |= r.callbackId.equals(id);
            }
            Thread.sleep(10);
        }
        return answered;
    }
}
