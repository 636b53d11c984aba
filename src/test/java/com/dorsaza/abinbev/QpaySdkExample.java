package com.dorsaza.abinbev;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Base64;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import mx.calmeria.qpaysdk.QpayControlador;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example: the qPay SDK as a library, as an app uses it. mvn -B -q test -Prun -Drun=QpaySdkExample -Dcalls=FILE
 * starts the gateway stand-in, pairs a reader with the phone, creates the controller with QpayControlador.ObtenerInstancia
 * and its own QpayControlEventos, and runs each line of FILE (the SDK method, then its arguments as a JSON array;
 * a reader is given by its Bluetooth address, a byte[] in Base64; # starts a comment), printing each result or
 * error that comes back through QpayControlEventos (status texts indented).
 */
@RunWith(RobolectricTestRunner.class)
public class QpaySdkExample {
    /** What reached the listener, one line a callback, oldest first. */
    final List<String> heard = new CopyOnWriteArrayList<>();
    QpayControlador sdk;

    void start(QpayControlador.qpLector reader) {
        QpayControlador.QpayControlEventos events = (QpayControlador.QpayControlEventos) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {QpayControlador.QpayControlEventos.class}, (proxy, method, args) -> {
                StringBuilder line = new StringBuilder(method.getName());
                for (Object a : args == null ? new Object[0] : args) line.append(' ').append(text(a));
                heard.add(line.toString());
                return null;
            });
        sdk = QpayControlador.ObtenerInstancia(RuntimeEnvironment.getApplication(), events,
            QpayControlador.qpAmbiente.qpPRUEBAS, reader);
    }

    private static String text(Object a) {
        if (a instanceof byte[]) return new String((byte[]) a, StandardCharsets.UTF_8);
        if (a instanceof BluetoothDevice) return ((BluetoothDevice) a).getName();
        if (a instanceof Map) {                                     // sorted, maps inside as their text
            Map<String, String> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) a).entrySet()) sorted.put(String.valueOf(e.getKey()), text(e.getValue()));
            return sorted.toString();
        }
        if (a instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object o : (List<?>) a) items.add(text(o));
            return items.toString();
        }
        return String.valueOf(a);
    }

    /** Runs one call and returns what reached the listener, up to the call's result or error (status texts before it). */
    List<String> call(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 2);
        JSONArray json = new JSONArray(p.length > 1 ? p[1] : "[]");
        Method method = null;
        for (Method m : QpayControlador.class.getMethods()) {
            if (m.getName().equals(p[0]) && m.getParameterCount() == json.length()) method = m;
        }
        if (method == null) throw new IllegalArgumentException("QpayControlador has no " + p[0] + " of " + json.length() + " arguments");
        Object[] args = new Object[json.length()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            Object v = json.get(i);
            if (v == JSONObject.NULL) args[i] = null;
            else if (type == int.class) args[i] = json.getInt(i);
            else if (type == double.class) args[i] = json.getDouble(i);
            else if (type == boolean.class) args[i] = json.getBoolean(i);
            else if (type == byte[].class) args[i] = Base64.decode(json.getString(i), Base64.DEFAULT);
            else if (type == BluetoothDevice.class) args[i] = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(json.getString(i));
            else if (type == String[].class) {
                String[] items = new String[json.getJSONArray(i).length()];
                for (int k = 0; k < items.length; k++) items[k] = json.getJSONArray(i).getString(k);
                args[i] = items;
            } else args[i] = json.getString(i);
        }
        int from = heard.size();
        Object returned = method.invoke(sdk, args);
        if (returned != null) return new ArrayList<>(List.of("returns " + returned));
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            for (int i = from; i < heard.size(); i++) {
                if (!heard.get(i).startsWith("qpMostrarEstadoTexto")) return new ArrayList<>(heard.subList(from, i + 1));
            }
        }
        List<String> out = new ArrayList<>(heard.subList(from, heard.size()));
        out.add("no answer in 30 s");
        return out;
    }

    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        LocalQpay.pairReader();
        try (LocalQpay gateway = new LocalQpay()) {
            start(QpayControlador.qpLector.qpBluetooth);
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println(line.trim());
                for (String h : call(line)) System.out.println((h.startsWith("qpMostrarEstadoTexto") ? "    " : "  => ") + h);
            }
        }
    }
}
