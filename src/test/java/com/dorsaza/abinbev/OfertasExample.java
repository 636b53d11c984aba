package com.dorsaza.abinbev;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;
import asesor360.AutoventaServer;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.interfaces.SalesCallback;
import com.dalrotec.ofertas.interfaces.SecondScreenCallback;
import com.dalrotec.ofertas.task.BlockOfferClass;
import com.dalrotec.ofertas.util.AlertDialogUtility;
import com.dalrotec.ofertas.util.SecondScreenUtil;
import com.dalrotec.ofertas.ventas.LimitUtilities;
import com.dalrotec.ofertas.ventas.VentasUtilities;
import com.dalrotec.ofertas.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Example: the offers engine as a library, as the app's sales screens use it.
 * mvn -B -q test -Prun -Drun=OfertasExample -Dcalls=FILE loads the database file (-Dfirebase.database.file,
 * default examples/ofertas-db.json), starts the autoventa ticket server, gives the engine its own SalesCallback and
 * SecondScreenCallback (they print what reaches them) and runs initPlugin, then each line of FILE (a call, then
 * its arguments as a JSON array; # starts a comment):
 *   evaluateSale [products]                  LimitUtilities.evaluateSale, printing each product's fraudeId
 *   updateBlockOffer []                      BlockOfferClass.UpdateBlockOffer
 *   initPluginSecondScreen [idTienda, idUsrTpv]
 *   updateIpTPV [ip], updateIpSecondScreen [ip], saveIp [ipTPV, ipSecondScreen],
 *   savePowerSecondScreen [on, off], updateLogosGG [version]    SecondScreenUtil
 *   mostrartoastpersonalizado []             AlertDialogUtility
 * After each call it prints what reached the callbacks, the toast shown, the tickets posted and the database nodes
 * the call changed. Before initPlugin the offers' files stand in the app's files, as downloaded before; those of
 * an offer past its end date are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class OfertasExample {
    final List<String> heard = new CopyOnWriteArrayList<>();
    Activity activity;
    AutoventaServer tickets;
    private Map<String, Object> tree = new TreeMap<>();
    private int toasts, ticketsPrinted;
    private final SalesCallback sales = () -> heard.add("refreshAdapter");
    private final SecondScreenCallback screen = new SecondScreenCallback() {
        @Override public void updateIpTPV(String ip) { heard.add("updateIpTPV " + ip); }
        @Override public void savePowerOnOff(int powerOn, int powerOff) { heard.add("savePowerOnOff " + powerOn + " " + powerOff); }
        @Override public void updateIpSecondScreen(String ip) { heard.add("updateIpSecondScreen " + ip); }
        @Override public void updateLogosGG(String version) { heard.add("updateLogosGG " + version); }
        @Override public void saveIp(String ip, String ipSecondScreen) { heard.add("saveIp " + ip + " " + ipSecondScreen); }
    };

    /** The app starting its sales screen: callbacks, initPlugin; returns what it printed. */
    List<String> start(String idTienda, String idUsrTpv) throws Exception {
        if (System.getProperty("firebase.database.file") == null) System.setProperty("firebase.database.file", "examples/ofertas-db.json");
        tickets = new AutoventaServer();
        System.setProperty("autoventa.url", tickets.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseDatabase.getInstance().getReference().addValueEventListener(new ValueEventListener() {
            @SuppressWarnings("unchecked") @Override public void onDataChange(DataSnapshot snapshot) {
                tree = new TreeMap<>((Map<String, Object>) snapshot.getValue());
            }
            @Override public void onCancelled(DatabaseError error) { }
        });
        settle();
        VentasUtilities.initSalesCallback(sales);
        return run(() -> VentasUtilities.initPlugin(activity, idTienda, idUsrTpv));
    }

    interface Call { void run() throws Exception; }

    /** Runs a call, lets the engine settle, and says what changed. */
    List<String> run(Call call) throws Exception {
        Map<String, Object> before = tree;
        heard.clear();
        call.run();
        settle();
        List<String> out = new ArrayList<>();
        long refreshes = heard.stream().filter(h -> h.equals("refreshAdapter")).count();
        for (String h : heard) if (!h.equals("refreshAdapter")) out.add(h);
        if (refreshes > 0) out.add("refreshAdapter x" + refreshes);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            out.add("toast: " + ((TextView) toast.getView().findViewById(R.id.text_toast)).getText());
        }
        for (; ticketsPrinted < tickets.tickets().size(); ticketsPrinted++) out.add("ticket: " + new TreeMap<>(tickets.tickets().get(ticketsPrinted)));
        diff("", before, tree, out);
        return out;
    }

    /** Until the engine has been idle for 0.3 s (at most 30 s). */
    private void settle() throws Exception {
        RunCalls.settle(300, 30000, () -> {
            ShadowLooper.idleMainLooper();
            return false;
        });
    }

    @SuppressWarnings("unchecked")
    private static void diff(String path, Object a, Object b, List<String> out) {
        if (a instanceof Map && b instanceof Map) {
            TreeMap<String, Object> keys = new TreeMap<>((Map<String, Object>) a);
            keys.putAll((Map<String, Object>) b);
            for (String k : keys.keySet()) diff(path + "/" + k, ((Map<String, Object>) a).get(k), ((Map<String, Object>) b).get(k), out);
        } else if (a == null ? b != null : !a.equals(b)) {
            out.add("db " + path + ": " + a + " -> " + b);
        }
    }

    /** Runs one line of a calls file. */
    List<String> call(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 2);
        JSONArray a = new JSONArray(p.length > 1 ? p[1] : "[]");
        switch (p[0]) {
            case "evaluateSale": {
                List<Producto> products = new Gson().fromJson(a.toString(), new TypeToken<List<Producto>>() { }.getType());
                List<String> out = run(() -> LimitUtilities.evaluateSale(products));
                for (Producto producto : products) out.add(0, "product " + producto.getId() + " fraudeId " + producto.getFraudeId());
                return out;
            }
            case "updateBlockOffer": return run(() -> new BlockOfferClass.UpdateBlockOffer().execute());
            case "initPluginSecondScreen": return run(() -> VentasUtilities.initPluginSecondScreen(screen, a.getString(0), a.getString(1)));
            case "updateIpTPV": return run(() -> SecondScreenUtil.updateIpTPV(screen, a.getString(0)));
            case "updateIpSecondScreen": return run(() -> SecondScreenUtil.updateIpSecondScreen(screen, a.getString(0)));
            case "saveIp": return run(() -> SecondScreenUtil.saveIp(new WeakReference<>(screen), a.getString(0), a.getString(1)));
            case "savePowerSecondScreen": return run(() -> SecondScreenUtil.savePowerSecondScreen(new WeakReference<>(screen), a.getInt(0), a.getInt(1)));
            case "updateLogosGG": return run(() -> SecondScreenUtil.updateLogosGG(new WeakReference<>(screen), a.getString(0)));
            case "mostrartoastpersonalizado": return run(() -> AlertDialogUtility.mostrartoastpersonalizado(activity));
            default: throw new IllegalArgumentException("no such call: " + p[0]);
        }
    }

    /** The files of every offer of the database file, in the app's files, as downloaded before. */
    List<String> offerFiles() throws Exception {
        List<String> names = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"archivo(?:TPV|SmallBanner)\": \"([^\"]+)\"")
            .matcher(new String(Files.readAllBytes(Paths.get(System.getProperty("firebase.database.file", "examples/ofertas-db.json")))));
        while (m.find()) names.add(m.group(1));
        return names;
    }

    @Test public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("give the calls: -Dcalls=FILE", file);
        String idTienda = System.getProperty("idTienda", "1001");
        activity = Robolectric.buildActivity(Activity.class).get();
        List<String> files = offerFiles();
        for (String f : files) {
            File saved = new File(activity.getFilesDir(), f);
            saved.getParentFile().mkdirs();
            Files.write(saved.toPath(), new byte[] {1});
        }
        System.out.println("initPlugin [\"" + idTienda + "\",\"tpv01\"]");
        List<String> out = start(idTienda, "tpv01");
        for (String f : files) if (!new File(activity.getFilesDir(), f).exists()) out.add("file deleted: " + f);
        for (String h : out) System.out.println("  => " + h);
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println(line.trim());
                for (String h : call(line)) System.out.println("  => " + h);
            }
        } finally {
            tickets.close();
        }
    }
}
