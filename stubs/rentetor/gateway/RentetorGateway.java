// Stand-in for the Rentetor payment gateway, whose six hosts (RentetorEndpoints: base, oldApi, caronte, aker,
// kampe, v1Legacy) can't be had: one HTTPS server on 127.0.0.1 with the key and self-signed certificate for
// 127.0.0.1 that the build makes (target/qpay-gateway, the qPay gateway stand-in's), serving the paths of the
// library's Retrofit interfaces (UserDevicesApi, TransactionApi); -Drentetor.gateway.url points the library at it.
// The one account is the token -Drentetor.gateway.token (default the plugin's test token, YOUR_TEST_TOKEN); a
// request with another token is refused. The account's devices (label, PIN, token, and the id the SDK works
// under), its sales and refunds live in memory for the run: the history of a device, and the refund of one of the
// account's approved sales, once and for no more than its amount.
package rentetor.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import qpay.gateway.QpayGateway;

public final class RentetorGateway implements AutoCloseable {
    private static final String EMAIL = "ventas@tienda.example", BUSINESS_NAME = "Tienda de prueba";
    private static final String APPROVED = "APROBADA";

    /** A device of the account: the token the gateway gave it, and what its last start told. */
    public static final class Device {
        public final String token = UUID.randomUUID().toString();
        volatile String label, pin, idDevice, deviceType, deviceOs;

        /** The id the SDK works under since the device's last start. */
        public String idDevice() {
            return idDevice;
        }
    }

    /** A sale or a refund, as the history gives it; a refund points at its sale. */
    public static final class Sale {
        public final long id;
        final Device device;
        final BigDecimal amount;
        final JSONObject history;
        volatile boolean refunded;

        Sale(long id, Device device, BigDecimal amount, JSONObject history) {
            this.id = id;
            this.device = device;
            this.amount = amount;
            this.history = history;
        }
    }

    /** A path, or a device, the gateway does not know: 404. */
    private static final class NotFound extends Exception {
        NotFound(String what) {
            super(what);
        }
    }

    private final String account = System.getProperty("rentetor.gateway.token", "YOUR_TEST_TOKEN");
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<Sale> sales = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(7000);
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    /** Starts on a free port of 127.0.0.1, with the PKCS12 key store (password qpay-gateway) the build made. */
    public RentetorGateway(File keyStore) throws Exception {
        server = QpayGateway.https(keyStore, this::handle);
    }

    /** The base URL of all six hosts. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The account's devices, in the order they were created. */
    public List<Device> devices() {
        return devices;
    }

    /** Records an approved sale of the device working under idDevice, and gives its transaction id. */
    public long recordSale(String idDevice, BigDecimal amount, String maskedPan) throws JSONException {
        Device device = deviceById(idDevice);
        if (device == null) throw new IllegalArgumentException("no device works under " + idDevice);
        return add(device, amount, new JSONObject().put("maskedPAN", maskedPan).put("q6Plan", 0).put("captureMode", "EMVF")
            .put("refund", false).put("withSignature", false).put("type", "venta")).id;
    }

    @Override public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Object result;
            if (path.equals("/transactions/history")) {
                String[] auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).split(":", 2);
                result = auth.length == 2 && account.equals(auth[0]) ? history(auth[1]) : null;
            } else if (!account.equals(request.optString("userToken"))) {
                result = null;
            } else if (path.equals("/devices/list")) {
                result = listDevices();
            } else if (path.equals("/devices/create")) {
                result = setDevice(new Device(), request);
            } else if (path.equals("/devices/pin")) {
                result = setDevice(deviceByToken(request.optString("deviceToken")), request);
            } else if (path.equals("/transactions/refund")) {
                result = refund(request);
            } else {
                throw new NotFound(path);
            }
            if (result == null) {
                status = 401;
                answer = "{\"message\":\"token not valid\"}";
            } else {
                answer = result.toString();
            }
        } catch (NotFound e) {
            status = 404;
            answer = "{\"message\":\"not found: " + e.getMessage() + "\"}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONArray listDevices() throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : devices) {
            list.put(new JSONObject().put("token", d.token).put("label", d.label).put("idDevice", d.idDevice).put("deviceType", d.deviceType));
        }
        return list;
    }

    /** Creates the device (when new) or sets its PIN, and answers the account's data; status 0 for a device it does not know. */
    private JSONObject setDevice(Device device, JSONObject request) throws JSONException {
        if (device == null) return new JSONObject().put("status", 0);
        device.label = request.getString("label");
        device.pin = request.getString("pin");
        device.idDevice = request.getString("idDevice");
        device.deviceType = request.optString("deviceType");
        device.deviceOs = request.optString("deviceOs");
        if (!devices.contains(device)) devices.add(device);
        JSONArray plans = new JSONArray()
            .put(new JSONObject().put("commission", 4.5).put("installments", 3).put("minAmount", 300))
            .put(new JSONObject().put("commission", 7.5).put("installments", 6).put("minAmount", 600));
        return new JSONObject().put("status", 1).put("email", EMAIL).put("businessName", BUSINESS_NAME).put("msiConfiguration", plans);
    }

    private JSONObject history(String idDevice) throws JSONException, NotFound {
        Device device = deviceById(idDevice);
        if (device == null) throw new NotFound("device " + idDevice);
        JSONArray list = new JSONArray();
        for (Sale s : sales) {
            if (s.device == device) list.put(s.history);
        }
        return new JSONObject().put("transactions", list);
    }

    /** Refunds an approved sale of the account, once, for no more than its amount. */
    private JSONObject refund(JSONObject request) throws JSONException, NotFound {
        Device device = deviceById(request.optString("deviceId"));
        if (device == null) throw new NotFound("device " + request.optString("deviceId"));
        Sale sale = null;
        for (Sale s : sales) {
            if (String.valueOf(s.id).equals(request.optString("transactionId")) && !s.history.getBoolean("refund")) sale = s;
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.getString("amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        String refused = sale == null ? "NO ENCONTRADA"
            : sale.refunded ? "YA DEVUELTA"
            : amount.signum() <= 0 || amount.compareTo(sale.amount) > 0 ? "MONTO INVALIDO" : null;
        JSONObject result = new JSONObject().put("transaccionId", request.optString("transactionId"));
        if (refused != null) return new JSONObject().put("status", 0).put("statusInfo", refused).put("result", result);
        sale.refunded = true;
        JSONObject history = new JSONObject(sale.history.toString()).put("refund", true).put("type", "devolucion")
            .put("latitude", request.optString("latitude")).put("longitude", request.optString("longitude"));
        Sale refund = add(device, amount, history);
        result.put("transaccionId", String.valueOf(refund.id)).put("autorization", history.getString("authorization"))
            .put("name", history.optString("cardholderName")).put("pan", history.optString("maskedPAN"))
            .put("tip", "0.00").put("accountType", history.optString("accountType")).put("bank", history.optString("cardIssuer"));
        return new JSONObject().put("status", 1).put("statusInfo", APPROVED).put("appId", history.optString("appID"))
            .put("appLabel", history.optString("appLabel")).put("arqc", history.optString("arqc"))
            .put("terminalSerialNumber", device.token).put("payments", history.optInt("q6Plan")).put("result", result);
    }

    private Sale add(Device device, BigDecimal amount, JSONObject history) throws JSONException {
        long id = ids.incrementAndGet();
        history.put("id", id).put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString())
            .put("authorization", String.format("%06d", random.nextInt(1_000_000)))
            .put("timestamp", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        Sale sale = new Sale(id, device, amount, history);
        sales.add(sale);
        return sale;
    }

    private Device deviceById(String idDevice) {
        for (Device d : devices) {
            if (d.idDevice != null && d.idDevice.equals(idDevice)) return d;
        }
        return null;
    }

    private Device deviceByToken(String token) {
        for (Device d : devices) {
            if (d.token.equals(token)) return d;
        }
        return null;
    }
}
