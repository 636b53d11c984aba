// Stand-in for the Rentetor payment gateway, whose six hosts (RentetorEndpoints: base, oldApi, caronte, aker,
// kampe, v1Legacy) can't be had: one HTTPS server on 127.0.0.1 with the key and self-signed certificate for
// 127.0.0.1 that the build makes (target/qpay-gateway, the qPay gateway stand-in's), serving the paths of the
// library's Retrofit interfaces (UserDevicesApi, TransactionApi, TicketApi); -Drentetor.gateway.url points the
// library at it. The one account is the token -Drentetor.gateway.token (default the plugin's test token,
// YOUR_TEST_TOKEN); a request with another token, or from a device the account does not have, is refused (401).
// The account's devices (label, PIN, token, and the id the SDK works under), its sales, signatures and refunds
// live in memory for the run. A sale needs a pre-authorisation of its device, used once, and the checksum the SDK
// computes (SHA-256 over the device id, card data, amount and STAN); it is approved or declined from the card data
// the reader sent (chip TLV or swipe tracks, in hex: a valid card number, not expired) and the amount (above zero,
// and for a chip the amount the card signed, tag 9F02). The echo of a pre-authorisation reverses the sale made
// with it. -Drentetor.gateway.lostAnswers=N (default 0) makes the next N sales answer 504 at once, their bank
// answering two seconds later, as when the gateway's link to the bank times out. A Sunmi terminal gets its reader's
// keys by its serial number (configuration/sunmi-keys); its swipes come encrypted with that key.
package rentetor.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        volatile boolean refunded, reversed;
        volatile long preauth;
        volatile byte[] signature;

        Sale(long id, Device device, BigDecimal amount, JSONObject history) {
            this.id = id;
            this.device = device;
            this.amount = amount;
            this.history = history;
        }
    }

    /** A sale whose bank answers too late: 504. */
    private static final class LostAnswer extends Exception {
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
    private final Map<Long, Device> preauths = new ConcurrentHashMap<>();
    private final Map<String, byte[]> terminalKeys = new ConcurrentHashMap<>();
    private final AtomicInteger lostAnswers = new AtomicInteger(Integer.getInteger("rentetor.gateway.lostAnswers", 0));
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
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
        later.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Object result;
            Device device;
            if (path.equals("/transactions/history")) {
                String[] auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).split(":", 2);
                result = auth.length == 2 && account.equals(auth[0]) ? history(auth[1]) : null;
            } else if (path.startsWith("/tickets/signature/")) {
                byte[] png = signature(path.substring("/tickets/signature/".length()));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(png); }
                return;
            } else if (path.startsWith("/transactions/preauth/")) {
                device = deviceById(path.substring("/transactions/preauth/".length()));
                result = device == null ? null : preauthorize(device);
            } else if (path.equals("/transactions/sale") || path.equals("/transactions/sale-msi")) {
                Device seller = deviceById(request.optString("idDevice"));
                if (seller != null && lostAnswers.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    later.schedule(() -> sale(seller, request), 2, TimeUnit.SECONDS);
                    throw new LostAnswer();
                }
                result = seller == null ? null : sale(seller, request);
            } else if (path.equals("/configuration/sunmi-keys")) {
                result = sunmiKeys(request.getString("serialNumber"));
            } else if (path.equals("/transactions/echo")) {
                String query = String.valueOf(ex.getRequestURI().getQuery());
                device = deviceById(parameter(query, "device_id"));
                result = device == null ? null : echo(device, parameter(query, "auth_id"));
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
            } else if (path.equals("/tickets/signature")) {
                result = storeSignature(request);
            } else if (path.equals("/tickets/info")) {
                result = ticketInfo(request);
            } else {
                throw new NotFound(path);
            }
            if (result == null) {
                status = 401;
                answer = "{\"message\":\"token not valid\"}";
            } else {
                answer = result.toString();
            }
        } catch (LostAnswer e) {
            status = 504;
            answer = "{\"message\":\"the bank did not answer in time\"}";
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
            : sale.reversed ? "REVERSADA"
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

    private JSONObject preauthorize(Device device) throws JSONException {
        long id = 100000 + random.nextInt(900000);
        preauths.put(id, device);
        return new JSONObject().put("id", id);
    }

    /**
     * Approves or declines a sale from its card data and amount; an approved one is recorded, and its answer has
     * what goes back to the card: the response code (3030), an ARPC, and the authorisation code (tag 89).
     */
    private synchronized JSONObject sale(Device device, JSONObject r) {
        try {
            BigDecimal amount = new BigDecimal(r.getString("amount"));
            BigDecimal tip = r.isNull("tip") ? BigDecimal.ZERO : new BigDecimal(r.getString("tip"));
            String track2 = r.getString("track2");
            String checksum = sha256(hex((device.idDevice + track2 + r.getString("amount") + r.getInt("txStan"))
                .toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
            Card card = new Card(r.getString("captureType"), track2, terminalKeys.get(r.optString("readerSerialNumber").replaceFirst("^SUNMI-", "")));
            String refused = preauths.remove((long) r.getInt("txnAuth")) != device ? "PREAUTORIZACION INVALIDA"
                : !checksum.equals(r.getString("txChecksum")) ? "DATOS INVALIDOS"
                : amount.signum() <= 0 ? "MONTO INVALIDO"
                : !card.valid() ? "TARJETA INVALIDA"
                : card.expired() ? "TARJETA VENCIDA"
                : card.amount != null && card.amount.compareTo(amount.add(tip)) != 0 ? "MONTO NO COINCIDE" : null;
            if (refused != null) {
                return new JSONObject().put("status", "0").put("statusInfo", refused).put("emvResponseCode", "3035");
            }
            JSONObject history = new JSONObject().put("maskedPAN", card.masked()).put("q6Plan", r.optInt("msi"))
                .put("captureMode", r.getString("captureType")).put("refund", false).put("withSignature", false)
                .put("type", "venta").put("tip", tip.toPlainString()).put("latitude", r.optString("latitude"))
                .put("longitude", r.optString("longitude")).put("cardholderName", card.holder).put("appLabel", card.label)
                .put("appID", card.aid).put("arqc", card.arqc).put("fiid", card.brand).put("cardIssuer", "BANCO EMISOR")
                .put("accountType", "CREDITO");
            Sale sale = add(device, amount, history);
            sale.preauth = r.getInt("txnAuth");
            byte[] arpc = new byte[8];
            random.nextBytes(arpc);
            String authorization = history.getString("authorization");
            return new JSONObject().put("id", sale.id).put("status", "1").put("statusInfo", APPROVED)
                .put("authorizationCode", authorization).put("maskedPAN", card.masked()).put("cardType", card.brand)
                .put("appLabel", card.label).put("appID", card.aid).put("arqc", card.arqc).put("bank", "BANCO EMISOR")
                .put("accountType", "CREDITO").put("name", card.holder).put("emvResponseCode", "3030")
                .put("emvArpc", hex(arpc)).put("emvResponseInfo", hex(authorization.getBytes(StandardCharsets.US_ASCII)));
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            return new JSONObject(Map.of("status", "0", "statusInfo", "DATOS INVALIDOS"));
        }
    }

    /**
     * The keys of a Sunmi terminal's reader, by its serial number, made at its first request: the key its swipes
     * are encrypted with (sent as encryptedIPEK), the KSN to start from, and the key's check value.
     */
    private JSONObject sunmiKeys(String serialNumber) throws JSONException, GeneralSecurityException {
        byte[] key = terminalKeys.computeIfAbsent(serialNumber, s -> {
            byte[] k = new byte[16];
            random.nextBytes(k);
            return k;
        });
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String checkValue = hex(aes.doFinal(new byte[16])).substring(0, 6);
        return new JSONObject().put("encryptedIPEK", hex(key)).put("ksn", String.format("FFFF%08X", serialNumber.hashCode()) + "00000000")
            .put("checkValue", checkValue);
    }

    /** The sale made with the pre-authorisation, which the echo reverses; 404 while there is none. */
    private JSONObject echo(Device device, String authId) throws JSONException, NotFound {
        for (Sale s : sales) {
            if (s.device == device && String.valueOf(s.preauth).equals(authId) && !s.history.getBoolean("refund")) {
                s.reversed = true;
                s.history.put("type", "reversa");
                return new JSONObject().put("id", s.id).put("status", "1").put("statusInfo", "REVERSADA");
            }
        }
        throw new NotFound("sale of pre-authorisation " + authId);
    }

    /** Keeps the PNG of an approved sale's signature; status 0 for a sale of no device of the account. */
    private JSONObject storeSignature(JSONObject r) throws JSONException {
        Sale sale = sale(r.optString("transactionId"));
        if (sale == null || deviceById(r.optString("deviceId")) == null) return new JSONObject().put("status", 0);
        byte[] png = Base64.getDecoder().decode(r.getString("signature"));
        String urlHash = sha256(hex(png)).substring(0, 32).toLowerCase(Locale.ROOT);
        sale.signature = png;
        sale.history.put("withSignature", true).put("urlHash", urlHash);
        return new JSONObject().put("status", 1).put("urlHash", urlHash);
    }

    private byte[] signature(String urlHash) throws NotFound {
        for (Sale s : sales) {
            if (s.signature != null && urlHash.equals(s.history.optString("urlHash"))) return s.signature;
        }
        throw new NotFound("signature " + urlHash);
    }

    /** Where the ticket of a sale goes: the account's email, masked. */
    private JSONObject ticketInfo(JSONObject r) throws JSONException, NotFound {
        Sale sale = sale(r.optString("transactionId"));
        if (sale == null) throw new NotFound("transaction " + r.optString("transactionId"));
        JSONObject delivery = new JSONObject().put("maskedAddresee", EMAIL.substring(0, 2) + "****" + EMAIL.substring(EMAIL.indexOf('@')))
            .put("addressType", "email");
        return new JSONObject().put("transactionReference", String.format("%012d", sale.id)).put("email", EMAIL)
            .put("ticketDeliveryInfo", delivery);
    }

    /** The card in a sale's data: a chip's TLV (EMVF, nfc) or a swipe's "ksn|track1|length|track2" (MSC), in hex. */
    private static final class Card {
        String pan = "", expiry = "", holder = "", label = "", aid = "", arqc = "", brand;
        BigDecimal amount;

        /** key: a Sunmi terminal's key, which encrypts its swipes whole ("KSN|track1|0|track2" in plain text). */
        Card(String captureType, String data, byte[] key) throws GeneralSecurityException {
            if (captureType.equalsIgnoreCase("MSC")) {
                boolean encrypted = !data.contains("|");
                if (encrypted) {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
                    data = new String(aes.doFinal(HexFormat.of().parseHex(data)), StandardCharsets.US_ASCII);
                }
                String[] fields = data.split("\\|");
                String track2 = encrypted ? fields[3] : ascii(fields[3]), track1 = encrypted ? fields[1] : ascii(fields[1]);
                pan = track2.substring(0, track2.indexOf('='));
                expiry = track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5);
                holder = track1.split("\\^")[1];
            } else {
                Map<String, String> tags = tlv(data);
                pan = tags.getOrDefault("5A", "").replace("F", "");
                expiry = tags.getOrDefault("5F24", "").substring(0, 4);
                holder = ascii(tags.getOrDefault("5F20", ""));
                label = ascii(tags.getOrDefault("50", ""));
                aid = tags.getOrDefault("4F", "");
                arqc = tags.getOrDefault("9F26", "");
                amount = new BigDecimal(tags.getOrDefault("9F02", "0")).movePointLeft(2);
            }
            brand = pan.startsWith("34") || pan.startsWith("37") ? "AXP" : pan.startsWith("4") ? "VISA" : "MC";
        }

        /** Digits that pass the Luhn check. */
        boolean valid() {
            int sum = 0;
            for (int i = 0; i < pan.length(); i++) {
                int d = pan.charAt(pan.length() - 1 - i) - '0';
                if (d < 0 || d > 9) return false;
                sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
            }
            return pan.length() >= 13 && sum % 10 == 0;
        }

        boolean expired() {
            return expiry.compareTo(new SimpleDateFormat("yyMM", Locale.US).format(new Date())) < 0;
        }

        String masked() {
            return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
        }
    }

    private static Map<String, String> tlv(String hex) {
        Map<String, String> tags = new HashMap<>();
        int i = 0;
        while (i + 4 <= hex.length()) {
            int tagLength = 2;
            if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                do tagLength += 2; while ((Integer.parseInt(hex.substring(i + tagLength - 2, i + tagLength), 16) & 0x80) != 0);
            }
            String tag = hex.substring(i, i + tagLength);
            int length = Integer.parseInt(hex.substring(i + tagLength, i + tagLength + 2), 16);
            int start = i + tagLength + 2;
            tags.put(tag.toUpperCase(Locale.ROOT), hex.substring(start, start + 2 * length));
            i = start + 2 * length;
        }
        return tags;
    }

    private static String ascii(String hex) {
        return new String(HexFormat.of().parseHex(hex), StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private Sale sale(String transactionId) {
        for (Sale s : sales) {
            if (String.valueOf(s.id).equals(transactionId)) return s;
        }
        return null;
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
