package com.gardazo.xpos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import com.gardazo.august.common.wbaes.AES;
import com.gardazo.august.common.wbaes.AESEncrypt;
import com.gardazo.xpos.utils.BluetoothBondHelper;
import com.gardazo.xpos.utils.TlvParser;
import com.dorsaza.abinbev.LocalRentetor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example: the helpers as a library gets them. mvn -B -q test -Prun -Drun=HelpersExample -Dcalls=FILE runs each line of
 * FILE (the helper, the call, then its arguments as a JSON array; # starts a comment), printing each result:
 * TlvParser (main, parse, parseFlat, findByTag [tlv, tag], isCompleteTlv, hexToBytes), BluetoothBondHelper
 * (bondDeviceReflect, unbondDeviceReflect, bondDeviceApi [address]: a device near the phone that accepts bonding),
 * GetMifareCard [command, block address, data, value block] on the MIFARE card in the QPOS reader stand-in (01 search,
 * 020A or 020B verify with key A or B, 03 read, 04 write, 05C1 / 05C0 increment / decrement, 0E finish), LedController
 * (its methods, on a plain JVM with the LED terminal's framework, target/terminal-classes) and AESEncrypt encrypt
 * [text, IV, key] (a table file made for the key; an empty key, no table file).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersExample {
    private final List<String> heard = new ArrayList<>();
    private QPOSService reader;
    private GetMifareCard mifare;
    private Vpos link;
    private Object leds;
    private int serial;

    void start() throws Exception {
        LocalRentetor.pairReader();
        reader = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        reader.initListener(new Handler(Looper.getMainLooper()), (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {QPOSService.QPOSServiceListener.class}, (proxy, method, args) -> {
                heard.add(method.getName() + " " + (args == null ? "" : String.join(" ", strings(args))));
                return null;
            }));
        mifare = new GetMifareCard(reader);
        link = new Vpos();
        // The LED terminal's classes and Android's, with no Robolectric: what LedController sees on the terminal.
        URL android = null;
        for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
            if (new File(entry).getName().startsWith("android-all-")) android = new File(entry).toURI().toURL();
        }
        ClassLoader terminal = new URLClassLoader(new URL[] {new File("target/terminal-classes").toURI().toURL(), android}, ClassLoader.getPlatformClassLoader());
        Object context = terminal.loadClass("com.obnovia.terminal.TerminalContext").getConstructor().newInstance();
        leds = terminal.loadClass("com.obnovia.ledmanager.LedController").getConstructor(terminal.loadClass("android.content.Context"))
            .newInstance(context);
    }

    private static List<String> strings(Object[] args) {
        List<String> out = new ArrayList<>();
        for (Object a : args) out.add(String.valueOf(a));
        return out;
    }

    /** Runs one line and gives what it printed and returned, and what reached the reader's listener. */
    List<String> call(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 3);
        JSONArray args = new JSONArray(p.length > 2 ? p[2] : "[]");
        List<String> out = new ArrayList<>();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Object returned;
            switch (p[0]) {
                case "TlvParser":
                    if (p[1].equals("main")) {
                        TlvParser.main(new String[0]);
                        returned = null;
                    } else if (p[1].equals("findByTag")) {
                        returned = TlvParser.findByTag(TlvParser.parse(args.getString(0)), args.getString(1));
                    } else if (p[1].equals("hexToBytes")) {
                        returned = java.util.Arrays.toString(TlvParser.hexToBytes(args.getString(0)));
                    } else {
                        returned = TlvParser.class.getMethod(p[1], String.class).invoke(null, args.getString(0));
                    }
                    break;
                case "BluetoothBondHelper":
                    BluetoothDevice device = args.isNull(0) ? null : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(args.getString(0));
                    if (device != null) shadowOf(device).setCreatedBond(true);
                    returned = BluetoothBondHelper.class.getMethod(p[1], BluetoothDevice.class).invoke(null, device);
                    if (device != null) out.add("bond state " + device.getBondState());
                    break;
                case "GetMifareCard":
                    reader.mifareAddr = args.optString(0, "");
                    reader.mifareData = args.optString(1, "");
                    reader.mifareValueBlock = args.optBoolean(2, false);
                    int from = heard.size();
                    mifare.sendCommand(link, p[1], ++serial);
                    ShadowLooper.idleMainLooper();
                    out.addAll(heard.subList(from, heard.size()));
                    returned = null;
                    break;
                case "LedController":
                    Method method = null;
                    for (Method m : leds.getClass().getMethods()) if (m.getName().equals(p[1])) method = m;
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) values[i] = args.get(i);
                    returned = method.invoke(leds, values);
                    break;
                case "AESEncrypt":
                    File table = File.createTempFile("wbaes", ".table");
                    table.delete();
                    if (!args.getString(2).isEmpty()) {
                        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(table))) { o.writeObject(new AES(Util.HexStringToByteArray(args.getString(2)))); }
                    }
                    byte[] encrypted = AESEncrypt.encrypt(args.getString(0).getBytes(StandardCharsets.UTF_8), Util.HexStringToByteArray(args.getString(1)), table.getPath());
                    table.delete();
                    returned = encrypted == null ? "null" : Util.byteArray2Hex(encrypted);
                    break;
                default:
                    throw new IllegalArgumentException("no helper " + p[0]);
            }
            if (returned != null) out.add("returns " + returned);
        } finally {
            System.setOut(console);
        }
        for (String l : printed.toString("UTF-8").split("\n")) if (!l.isEmpty()) out.add(0, l);
        return out;
    }

    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        start();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println(line.trim());
            for (String h : call(line)) System.out.println("  => " + h);
        }
    }
}
