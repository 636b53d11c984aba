package com.dorsaza.abinbev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.rentetor.bil_lib.R;
import com.rentetor.bil_lib.SignatureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import rentetor.gateway.RentetorGateway;

/**
 * The Rentetor gateway stand-in (stubs/rentetor/gateway) started for the tests and the run command, with the key and
 * certificate the build made in target/qpay-gateway (trusted as the platform's from the JVM's start, see LocalQpay):
 * it points the library's six hosts at itself (rentetor.gateway.url, read in RentetorEndpoints).
 */
public final class LocalRentetor implements AutoCloseable {
    public static final String READER = "QPOS mini 0451";
    public final RentetorGateway gateway;
    private SignatureActivity signature;
    private ShadowActivity.IntentForResult asked;

    public LocalRentetor() throws Exception {
        gateway = new RentetorGateway(new File("target/qpay-gateway/gateway.p12"));
        System.setProperty("rentetor.gateway.url", gateway.url());
    }

    /**
     * The phone's state, as a user leaves it: its id, its brand (-Dterminal.brand, SUNMI for a Sunmi terminal; unset:
     * Robolectric's), Bluetooth on and allowed to the app, and the QPOS reader stand-in (-Dqpos.reader.address)
     * paired, with what was paired before.
     */
    public static void pairReader() {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("terminal.brand") != null) ShadowBuild.setBrand(System.getProperty("terminal.brand"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12d4b7a6");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pair(READER, System.getProperty("qpos.reader.address", "00:15:83:0A:51:7E"));
    }

    /** Pairs a Bluetooth device (classic) with the phone, as the user does in its settings. */
    public static void pair(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * Plays the cardholder on the signature screen once the app opened it (the app under Robolectric only records the
     * start): draws a stroke on the signature pad and presses send, saving a picture of the screen into pictures when
     * given; once the screen finished, hands its result to the app. Says what it did, or null when there was nothing
     * to do.
     */
    public String signIfAsked(Activity app, File pictures) throws Exception {
        if (signature == null) {
            ShadowActivity.IntentForResult started = shadowOf(app).peekNextStartedActivityForResult();
            if (started == null || !SignatureActivity.class.getName().equals(started.intent.getComponent().getClassName())) return null;
            asked = shadowOf(app).getNextStartedActivityForResult();
            signature = Robolectric.buildActivity(SignatureActivity.class, asked.intent).setup().get();
            View pad = ((ViewGroup) signature.findViewById(R.id.frameSignature)).getChildAt(0);
            float w = pad.getWidth(), h = pad.getHeight();
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.6f, 0));
            for (int i = 1; i <= 10; i++) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.2f + 0.06f * i), h * (0.6f - 0.3f * (float) Math.sin(i / 1.6)), 0));
            }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
            ShadowLooper.idleMainLooper();
            String saved = "";
            if (pictures != null) {
                View screen = signature.getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(picture));
                pictures.mkdirs();
                File file = new File(pictures, "SignatureActivity.png");
                try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
                saved = ", saved " + file;
            }
            signature.findViewById(R.id.btnCompleteSendSignature).performClick();
            return "SignatureActivity opened: drew a stroke on the signature, pressed send" + saved;
        }
        if (!signature.isFinishing()) return null;
        shadowOf(app).receiveResult(asked.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        signature = null;
        return "SignatureActivity finished: its result went to the app";
    }

    @Override public void close() {
        gateway.close();
        System.clearProperty("rentetor.gateway.url");
    }
}
