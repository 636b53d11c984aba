// Stand-in for the autoventa ticket endpoint (asesor360/app/resource/callme/autoventa, which
// HelperFreshdesk posts to), whose servers can't be had: an HTTP server on 127.0.0.1 that takes the
// form-urlencoded ticket FreshDeskUtil posts, refuses one with a missing field (400), keeps the tickets
// of the run, and answers the JSON {status, message} HelperFreshdesk reads, the message with the
// ticket's number.
package asesor360;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class AutoventaServer implements AutoCloseable {
    public static final String PATH = "/asesor360/app/resource/callme/autoventa";
    static final String[] FIELDS = {"idTienda", "idOferta", "descOferta", "idBloqueo", "descBloqueo", "idProd", "descProd", "fecha"};
    private final HttpServer server;
    private final List<Map<String, String>> tickets = new CopyOnWriteArrayList<>();

    public AutoventaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The tickets taken in this run, oldest first, each its fields. */
    public List<Map<String, String>> tickets() {
        return tickets;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> ticket = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) ticket.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String missing = null;
        for (String f : FIELDS) if (missing == null && (ticket.get(f) == null || ticket.get(f).isEmpty())) missing = f;
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!ex.getRequestMethod().equals("POST") || missing != null) {
                status = 400;
                answer.put("status", "error").put("message", missing != null ? "Falta el campo " + missing : "Se espera un POST");
            } else {
                tickets.add(ticket);
                answer.put("status", "ok").put("message", "Ticket " + (5000 + tickets.size()) + " creado para la oferta " + ticket.get("idOferta"));
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    @Override public void close() {
        server.stop(0);
    }
}
