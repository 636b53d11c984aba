package com.dorsaza.abinbev;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import com.rentetor.bil_lib.controllers.BluetoothReaderConnection;
import com.rentetor.bil_lib.controllers.BluetoothReaderTransaction;
import com.rentetor.bil_lib.controllers.RentetorPrinter;
import com.rentetor.bil_lib.controllers.RentetorSDK;
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection;
import com.rentetor.bil_lib.core.interfaces.EventListenerDisconnection;
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK;
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction;
import com.rentetor.bil_lib.core.interfaces.InitRentetorSDK;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example: the Rentetor SDK as a library, as an app uses it. mvn -B -q test -Prun -Drun=RentetorExample -Dcalls=FILE
 * starts the gateway stand-in, pairs the QPOS reader stand-in with the phone (the terminal's brand -Dterminal.brand,
 * SUNMI for a Sunmi terminal with its reader and printer), and runs each line of FILE (a call, then its arguments as a
 * JSON array; # starts a comment) with its own listeners, printing what reaches them: initSDK [mode], sdkStatus,
 * isReaderSunmi, connectReader [address], isReaderConnected, disconnectReader, transaction [amount] (a swipe continued at
 * once, and the cardholder signing as in the run command), continueTransactionWithPIn [pin], continueWithAppIndex [index], printTicket [transaction id],
 * printTicketImage [text drawn on the image]. Printed pages go to -Dprinter.pages (default target/printer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentetorExample {
    /** The app's screen, which opens the signature screen and takes its result back to the SDK. */
    public static class Host extends Activity {
        @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (data != null) BluetoothReaderTransaction.Companion.continueTransactionWithSignature(data);
        }
    }

    /** The callbacks that end each call, by call. */
    private static final Map<String, Set<String>> ENDS = Map.of("initSDK", Set.of("resultInitSdk"), "isReaderSunmi", Set.of("resultIsReaderSunmi"),
        "connectReader", Set.of("resultReaderConnect"), "disconnectReader", Set.of("resultReaderDisconnection"),
        "transaction", Set.of("resultStartTransactionError", "onTransactionSuccessful", "onTransactionAborted"),
        "printTicket", Set.of("onResult"), "printTicketImage", Set.of("onResult"));
    /** What reached the listeners, one line a callback, oldest first. */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /** How much of heard the calls have returned. */
    int returnedUpTo;
    /** When the UI thread's queue last ran (System.nanoTime). */
    long polled;
    LocalRentetor rentetor;
    Host host;
    Object listener;

    void start(LocalRentetor rentetor) {
        this.rentetor = rentetor;
        host = Robolectric.buildActivity(Host.class).setup().get();
        listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EventListenerInitSDK.class,
            EventListenerConnection.class, EventListenerDisconnection.class, EventListenerTransaction.class, RentetorPrinter.EventListenerPrinter.class}, (proxy, method, args) -> {
                if (method.getName().equals("getSignature")) host.startActivityForResult((Intent) args[0], 1);
                if (method.getName().equals("onMagneticCardFound")) BluetoothReaderTransaction.Companion.onContinueTransactionWithMagneticCard();
                String name = method.getName();
                if (name.equals("resultStartTransaction") && String.valueOf(args[0]).startsWith("Error")) name += "Error";
                StringBuilder line = new StringBuilder(name);
                for (Object a : args == null ? new Object[0] : args) {
                    line.append(' ').append(a instanceof RentetorPrinter.PrintResult.Success ? "Success" : a instanceof Intent ? "Intent" : a);
                }
                heard.add(line.toString());
                return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
            });
    }

    /**
     * Runs one call and returns what reached the listeners since the last call returned, up to the call's own answer
     * that ends it (what it returns, for a call that returns), once the app has settled; an earlier call's late answer
     * does not end it.
     */
    List<String> call(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 2);
        JSONArray args = new JSONArray(p.length > 1 ? p[1] : "[]");
        int from = heard.size();
        Object returned = null;
        switch (p[0]) {
            case "initSDK":
                RentetorSDK.Companion.initSDK(host, InitRentetorSDK.SdkMode.valueOf(args.getString(0)), "YOUR_TEST_TOKEN", (EventListenerInitSDK) listener);
                break;
            case "sdkStatus": returned = RentetorSDK.Companion.sdkStatus(); break;
            case "isReaderSunmi": RentetorSDK.Companion.isReaderSunmi((EventListenerInitSDK) listener); break;
            case "isReaderConnected": returned = BluetoothReaderTransaction.Companion.isReaderConnected(); break;
            case "disconnectReader": BluetoothReaderConnection.Companion.disconnectReader(host, (EventListenerDisconnection) listener); break;
            case "connectReader":
                BluetoothDevice reader = null;
                for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) if (d.getAddress().equals(args.getString(0))) reader = d;
                BluetoothReaderConnection.connectReader(host, reader.getType(), reader.getAddress(), reader.getName(), (EventListenerConnection) listener);
                break;
            case "transaction":
                Location location = new Location("network");
                BluetoothReaderTransaction.Companion.doTransaction(host, new BigDecimal(args.getString(0)), "Ejemplo", location, BigDecimal.ZERO,
                    (EventListenerTransaction) listener, null, false);
                break;
            case "continueTransactionWithPIn":
                BluetoothReaderTransaction.Companion.continueTransactionWithPIn(new Intent().putExtra("PLAIN_CARD_PIN", args.getString(0)),
                    (EventListenerTransaction) listener);
                returned = "sent";
                break;
            case "continueWithAppIndex":
                BluetoothReaderTransaction.Companion.continueWithAppIndex(args.getInt(0));
                returned = "sent";
                break;
            case "printTicket":
                RentetorPrinter.INSTANCE.printTicket(args.getString(0), host, (RentetorPrinter.EventListenerPrinter) listener);
                break;
            case "printTicketImage":
                RentetorPrinter.INSTANCE.printTicketImage(image(args.getString(0)), host, (RentetorPrinter.EventListenerPrinter) listener);
                break;
            default: throw new IllegalArgumentException("no call " + p[0]);
        }
        if (returned != null) return answer(from, "returns " + returned);
        polled = System.nanoTime();
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            polled = CordovaJs.idleUiThread(polled);
            rentetor.signIfAsked(host, null);
            for (int i = from; i < heard.size(); i++) {
                if (ENDS.get(p[0]).contains(heard.get(i).split(" ", 2)[0])) {
                    RunCalls.settle(200, 15000, () -> {   // as the run command waits before the next call
                        polled = CordovaJs.idleUiThread(polled);
                        return rentetor.signIfAsked(host, null) != null;
                    });
                    return answer(i + 1, null);
                }
            }
        }
        return answer(heard.size(), "no answer in 40 s");
    }

    /** What reached the listeners since the last call returned, up to {@code to}, then the last line if any. */
    private List<String> answer(int to, String last) {
        List<String> out = new ArrayList<>(heard.subList(returnedUpTo, to));
        returnedUpTo = to;
        if (last != null) out.add(last);
        return out;
    }

    /** A signature-sized image with the text on it. */
    private static Bitmap image(String text) {
        Bitmap image = Bitmap.createBitmap(288, 168, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(28);
        canvas.drawText(text, 12, 96, paint);
        return image;
    }

    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        LocalRentetor.pairReader();
        try (LocalRentetor gateway = new LocalRentetor()) {
            start(gateway);
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println(line.trim());
                for (String h : call(line)) System.out.println("  => " + h);
            }
            System.out.println("printed pages: " + new File(System.getProperty("printer.pages", "target/printer")).getAbsolutePath());
        }
    }
}
