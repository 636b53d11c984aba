// Stand-in for the qPay payment gateway (Commond's base URLs), which can't be had: a small HTTPS server
// on 127.0.0.1 with a self-signed certificate for 127.0.0.1, serving the operations the qPay SDK sends
// to qpay/sdk/ws/, written from what Util, WSControlador and Commond send and read:
// - qpICLP, the key exchange: the client's secp256k1 key, ECDH, and the client's own RSA public key sent
//   back AES-wrapped (key and IV from the SHA-256 of the shared secret), which the SDK unwraps and stores;
// - every other operation: pData decrypted with that RSA key, pHash checked, the account's password hash
//   checked, and the answer AES-encrypted with the first 16 characters of the client's key, as the SDK
//   reads it (CodigoTransaccion 10000 done, 30000 key unknown or expired, 201xx the gateway's errors);
//   card sales (present, qpVenta, and e-commerce), their reversal, signature, cancellation, refund,
//   history and voucher; the services of the catalogue file (qpay.gateway.catalogo, default
//   stubs/qpay/gateway/catalogo.json): catalogue, balance, sale, status, history and voucher.
// The one account is the system properties qpay.gateway.user / qpay.gateway.password (defaults: the
// plugin's IdUser and pPassword). After qpay.gateway.keyUses operations (default 50) with one key, a
// sale's answer asks the client to renew it (ICLP "1"). Transactions live in memory for the run;
// expireKeys() forgets the clients' keys, as a restart of the gateway does.
package qpay.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QpayGateway implements AutoCloseable {
    static final String OK = "10000", KEY_EXPIRED = "30000", DECLINED = "20101", NOT_FOUND = "20102",
        INVALID = "20100", UNKNOWN_SERVICE = "20104", BAD_REFERENCE = "20105", NO_BALANCE = "20106",
        ALREADY_DONE = "20116", BAD_ACCOUNT = "20117", AMOUNT_MISMATCH = "20119";
    private static final String STOREPASS = "qpay-gateway", TERMINAL = "QP000001";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** One transaction as the gateway keeps it: a sale (tipo B card present, E e-commerce, S service) and what came after. */
    public static final class Venta {
        public final String numero, aprobacion, fecha, hora, monto, referencia, tipo;
        /** What the answers give of it besides: the card's last digits and entry mode, or the service's product and account. */
        final Map<String, String> datos;
        public volatile String estado, firma = "", devuelto = "";

        Venta(String numero, String aprobacion, String monto, String referencia, String tipo, String estado, Map<String, String> datos) {
            LocalDateTime now = LocalDateTime.now();
            this.numero = numero; this.aprobacion = aprobacion; this.monto = monto; this.referencia = referencia;
            this.tipo = tipo; this.estado = estado; this.datos = datos;
            fecha = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
            hora = now.format(DateTimeFormatter.ofPattern("HHmmss"));
        }
    }

    private final String user = System.getProperty("qpay.gateway.user", "usuario@comercio.example");
    private final String password = System.getProperty("qpay.gateway.password", "YOUR_QPAY_PASSWORD");
    private final int keyUses = Integer.getInteger("qpay.gateway.keyUses", 50);
    private final JSONObject catalogo;
    private final HttpsServer server;
    /** Per client (pID): the RSA key pair handed to it in the key exchange, and how often it was used. */
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private final Map<String, Integer> uses = new ConcurrentHashMap<>();
    private final List<Venta> ventas = new CopyOnWriteArrayList<>();
    /** The services' balances by platform, from the catalogue, less their sales. */
    private final Map<Integer, Double> saldos = new ConcurrentHashMap<>();
    private int numero = 100000;

    /**
     * Starts the gateway on a free port of 127.0.0.1, with the key and self-signed certificate for 127.0.0.1 in
     * keyStore (PKCS12, password qpay-gateway; the build makes it: src/build/GatewayCertificate.java).
     */
    public QpayGateway(File keyStore) throws Exception {
        catalogo = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("qpay.gateway.catalogo",
            "stubs/qpay/gateway/catalogo.json"))), StandardCharsets.UTF_8));
        JSONArray plataformas = catalogo.getJSONArray("hijos");
        for (int i = 0; i < plataformas.length(); i++) {
            saldos.put(plataformas.getJSONObject(i).getInt("Plataforma"), parseAmount(plataformas.getJSONObject(i).getString("Saldo")));
        }
        server = https(keyStore, this::handle);
    }

    /**
     * An HTTPS server started on a free port of 127.0.0.1 with the key and certificate in keyStore, answering with
     * handler; the Rentetor gateway stand-in serves on the same certificate.
     */
    public static HttpsServer https(File keyStore, HttpHandler handler) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, STOREPASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);   // its own trust managers: the platform's default stays unread
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** The base URL the SDK appends "qpay/sdk/ws/..." to. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The transactions of the run, oldest first. */
    public List<Venta> ventas() {
        return ventas;
    }

    /** Forgets the clients' keys, as a restart of the gateway does; the transactions stay for the run. */
    public void expireKeys() {
        keys.clear();
        uses.clear();
    }

    @Override public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/qpay/sdk/ws/")) {
                status = 404;
                answer = "Not found: " + path;
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = operation(path.substring("/qpay/sdk/ws/".length()), new JSONObject(body));
            }
        } catch (Exception e) {
            status = 500;
            answer = "Error: " + e;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (answer.startsWith("{") ? "application/json" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String operation(String op, JSONObject request) throws Exception {
        if (op.equals("qpICLP")) return keyExchange(request).toString();
        if (op.equals("qpFecha")) return new JSONObject().put("fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))).toString();
        KeyPair key = keys.get(request.optString("pID"));
        String publicKey = key == null ? null : Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        if (key == null || !sha256(publicKey).equals(request.optString("pHash"))) {
            return answer(KEY_EXPIRED, "La clave de cifrado expiró, solicita una nueva").toString();
        }
        JSONObject data;
        try {
            data = new JSONObject(decrypt(key, request.getString("pData")));
        } catch (Exception e) {
            return answer(INVALID, "No se pudieron descifrar los datos").toString();
        }
        int used = uses.merge(request.getString("pID"), 1, Integer::sum);
        String iclp = used >= keyUses ? "1" : "0";
        JSONObject answer;
        String tipo = data.optString("TipoTransaccion");
        if (!sha256(password).equals(data.optString("Contrasena"))) answer = answer(BAD_ACCOUNT, "Usuario o contraseña inválidos");
        else if (op.equals("qpVenta")) answer = venta(data).put("ICLP", iclp);
        else if (op.equals("qpVentaECommerce")) answer = ventaECommerce(data).put("ICLP", iclp);
        else if (op.equals("qpReversa")) answer = reversa(data);
        else if (op.equals("qpFirma")) answer = firma(data);
        else if (op.equals("qpCancelacion")) answer = cancelacion(data, "B", false);
        else if (op.equals("qpDevolucion")) answer = cancelacion(data, "B", true);
        else if (op.equals("qpCancelacionECommerce")) answer = cancelacion(data, "E", false);
        else if (op.equals("qpDevolucionECommerce")) answer = cancelacion(data, "E", true);
        else if (op.equals("qpHistorial")) answer = historial(data, tipo.isEmpty() ? "B" : tipo);
        else if (op.equals("qpVaucher")) answer = vaucher(data, tipo.isEmpty() ? "B" : tipo);
        else if (op.equals("qpObtenCatalgoServicios")) answer = answer(OK, "Catálogo de servicios").put("Catalogo", catalogo);
        else if (op.equals("qpSaldoServicio")) answer = saldoServicio(data);
        else if (op.equals("qpVentaServicio")) answer = ventaServicio(data);
        else if (op.equals("qpEstadoServicio")) answer = estadoServicio();
        else answer = answer(INVALID, "Operación desconocida: " + op);
        return aes(publicKey, answer.toString());
    }

    /** qpICLP: checks the account, agrees a secret with the client's EC key and sends it its RSA public key. */
    private JSONObject keyExchange(JSONObject request) throws Exception {
        if (!sha256(user.toLowerCase(Locale.ROOT)).equals(request.optString("pID")) || !sha256(password).equals(request.optString("pClave"))) {
            return answer(BAD_ACCOUNT, "Usuario o contraseña inválidos");
        }
        PublicKey client = KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(request.getString("pKey"))));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
        ec.initialize(new ECGenParameterSpec("secp256k1"));
        KeyPair mine = ec.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", BC);
        agreement.init(mine.getPrivate());
        agreement.doPhase(client, true);
        String hash = sha256(new BigInteger(1, agreement.generateSecret()).toString());
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", BC);
        rsa.initialize(2048);
        KeyPair key = rsa.generateKeyPair();
        byte[] plain = Base64.getEncoder().encodeToString(key.getPublic().getEncoded()).getBytes(StandardCharsets.UTF_8);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", BC);
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
            new IvParameterSpec(hash.substring(16, 32).getBytes(StandardCharsets.US_ASCII)));
        byte[] wrapped = cbc.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));   // zero padding, which the SDK strips
        keys.put(request.getString("pID"), key);
        uses.remove(request.getString("pID"));
        return answer(OK, "Clave generada")
            .put("baseKey", Base64.getEncoder().encodeToString(mine.getPublic().getEncoded()))
            .put("msj", Base64.getEncoder().encodeToString(wrapped));
    }

    /** qpVenta: approves or declines from the card data (stripe track 2, or the chip's TLV) and the amount. */
    private JSONObject venta(JSONObject data) throws JSONException {
        String datos = data.optString("Datos"), monto = data.optString("Monto"), pan, expiry;
        String modo = data.optString("FallBack").equals("1") ? "Fallback" : "Chip";
        long centavos = Math.round(parseAmount(monto) * 100);
        Long cardAmount = null;
        if (datos.contains("@")) {              // ksn@track2Length@track2 (hex)
            String track2 = new String(HexFormat.of().parseHex(datos.split("@")[2]), StandardCharsets.US_ASCII);
            pan = track2.substring(0, track2.indexOf('='));
            expiry = track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5);
            if (modo.equals("Chip")) modo = "Banda";
        } else {                                 // EMV TLV
            pan = tag(datos, "5A");
            expiry = tag(datos, "5F24");
            String amount = tag(datos, "9F02");
            if (pan == null || expiry == null || amount == null) return answer(INVALID, "Datos de tarjeta incompletos");
            pan = pan.replace("F", "");
            expiry = expiry.substring(0, 4);
            cardAmount = Long.parseLong(amount);
        }
        String reason = decline(pan, expiry, centavos, cardAmount);
        Venta v = record(reason == null, centavos, data.optString("Referencia"), "B", card(pan, modo));
        String responseCode = reason == null ? "00" : reason.equals("tarjeta vencida") ? "54" : reason.equals("tarjeta inválida") ? "14" : "13";
        return saleAnswer(v, reason).put("EMVFull", "8A02" + HexFormat.of().withUpperCase().formatHex(responseCode.getBytes(StandardCharsets.US_ASCII)));
    }

    /** qpVentaECommerce: approves or declines from the typed card (number, month and year, CVV) as qpVenta does. */
    private JSONObject ventaECommerce(JSONObject data) throws JSONException {
        String pan = data.optString("NumeroTarjeta");
        long centavos = Math.round(parseAmount(data.optString("Monto")) * 100);
        String reason = data.optString("CVV").matches("[0-9]{3,4}") ? decline(pan, data.optString("Anio") + data.optString("Mes"), centavos, null) : "CVV inválido";
        return saleAnswer(record(reason == null, centavos, data.optString("Referencia"), "E", card(pan, "eCommerce")), reason);
    }

    /** Why a card sale is declined (null: approved): the amount, the card's amount, its number, its expiry (YYMM). */
    private static String decline(String pan, String expiry, long centavos, Long cardAmount) {
        if (centavos <= 0) return "monto inválido";
        if (cardAmount != null && cardAmount != centavos) return "el monto no corresponde al de la tarjeta";
        if (!luhn(pan)) return "tarjeta inválida";
        if (!expiry.matches("[0-9]{4}") || expiry.compareTo(LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"))) < 0) return "tarjeta vencida";
        return null;
    }

    private static Map<String, String> card(String pan, String modo) {
        Map<String, String> datos = new HashMap<>();
        datos.put("DigitosTarjeta", pan.length() >= 4 ? pan.substring(pan.length() - 4) : pan);
        datos.put("ModoEntrada", modo);
        return datos;
    }

    private static JSONObject saleAnswer(Venta v, String reason) throws JSONException {
        return put(reason == null ? answer(OK, "Transacción aprobada") : answer(DECLINED, "Transacción declinada: " + reason), v);
    }

    /** qpReversa: undoes an approved sale whose number and approval code it is given. */
    private JSONObject reversa(JSONObject data) throws JSONException {
        Venta v = find(data, "B");
        if (v == null) return answer(NOT_FOUND, "Transacción no encontrada");
        if (!v.estado.equals("Aprobada")) return put(answer(ALREADY_DONE, "La transacción ya está " + v.estado.toLowerCase(Locale.ROOT)), v);
        v.estado = "Reversada";
        return put(answer(OK, "Reversa aplicada"), v);
    }

    /** qpFirma: stores the signature of an approved sale and gives back its voucher. */
    private JSONObject firma(JSONObject data) throws JSONException {
        Venta v = find(data, "B");
        if (v == null || !v.estado.equals("Aprobada")) return answer(NOT_FOUND, "Transacción no encontrada").put("NumeroTransaccion", data.optString("NumeroTransaccion"));
        v.firma = data.optString("Firma");
        return answer(OK, "Firma registrada").put("NumeroTransaccion", v.numero).put("Vaucher", voucher(v));
    }

    /** Cancellation (the whole amount) and refund (up to it) of an approved sale of the type: only once. */
    private JSONObject cancelacion(JSONObject data, String tipo, boolean devolucion) throws JSONException {
        Venta v = find(data, tipo);
        if (v == null) return answer(NOT_FOUND, "Transacción no encontrada");
        if (!v.estado.equals("Aprobada")) return put(answer(ALREADY_DONE, "La transacción ya está " + v.estado.toLowerCase(Locale.ROOT)), v);
        double pedido = parseAmount(data.optString("Monto")), venta = parseAmount(v.monto);
        if (devolucion ? pedido <= 0 || pedido > venta : Math.abs(pedido - venta) > 0.001) {
            return put(answer(AMOUNT_MISMATCH, "El monto no corresponde a la transacción"), v);
        }
        v.estado = devolucion ? "Devuelta" : "Cancelada";
        v.devuelto = String.format(Locale.ROOT, "%.2f", pedido);
        return put(answer(OK, devolucion ? "Devolución aplicada" : "Cancelación aplicada"), v)
            .put("Monto", v.devuelto).put("TerminalID", TERMINAL).put("Afiliacion", "7654321")
            .put("ReferenciaBanco", v.numero + v.aprobacion).put("NumeroControl", String.valueOf(ventas.indexOf(v) + 1));
    }

    /** qpHistorial: the transactions of a type between two dates (yyyy-MM-dd, both optional), or one by number. */
    private JSONObject historial(JSONObject data, String tipo) throws JSONException {
        String desde = data.optString("FechaInicio"), hasta = data.optString("FechaFin"), numero = data.optString("NumeroTransaccion");
        JSONArray lista = new JSONArray();
        for (Venta v : ventas) {
            if (!v.tipo.equals(tipo) || (!numero.isEmpty() && !numero.equals(v.numero))) continue;
            if ((!desde.isEmpty() && v.fecha.compareTo(desde) < 0) || (!hasta.isEmpty() && v.fecha.compareTo(hasta) > 0)) continue;
            lista.put(put(new JSONObject(), v).put("Estado", v.estado));
        }
        return answer(OK, lista.length() + " transacciones").put("Transacciones", lista);
    }

    /** qpVaucher: the voucher of a transaction of the type, as Base64 text. */
    private JSONObject vaucher(JSONObject data, String tipo) throws JSONException {
        Venta v = find(data, tipo);
        if (v == null) return answer(NOT_FOUND, "Transacción no encontrada");
        return answer(OK, "Váucher generado").put("NumeroTransaccion", v.numero).put("Vaucher", voucher(v));
    }

    /** A platform of the catalogue, or null. */
    private JSONObject plataforma(int id) throws JSONException {
        JSONArray plataformas = catalogo.getJSONArray("hijos");
        for (int i = 0; i < plataformas.length(); i++) {
            if (plataformas.getJSONObject(i).getInt("Plataforma") == id) return plataformas.getJSONObject(i);
        }
        return null;
    }

    /** qpSaldoServicio: the balance left on a platform of the catalogue. */
    private JSONObject saldoServicio(JSONObject data) throws JSONException {
        int id = data.optInt("Plataforma", -1);
        if (plataforma(id) == null) return answer(UNKNOWN_SERVICE, "Servicio desconocido: plataforma " + data.optString("Plataforma"));
        return answer(OK, "Saldo disponible").put("Saldo", String.format(Locale.ROOT, "%.2f", saldos.get(id)));
    }

    /** qpVentaServicio: a product of the platform, for an account that fits its reference, of its amount (any, when it has none). */
    private JSONObject ventaServicio(JSONObject data) throws JSONException {
        int id = data.optInt("Plataforma", -1);
        JSONObject plataforma = plataforma(id), producto = null;
        JSONArray productos = plataforma == null ? new JSONArray() : plataforma.getJSONArray("hijos");
        for (int i = 0; i < productos.length(); i++) {
            if (productos.getJSONObject(i).getString("Producto_id").equals(data.optString("Producto_id"))) producto = productos.getJSONObject(i);
        }
        if (producto == null) return answer(UNKNOWN_SERVICE, "Servicio desconocido: producto " + data.optString("Producto_id"));
        String cuenta = data.optString("Cuenta");
        if (!cuenta.matches(producto.getString("Referencia"))) return answer(BAD_REFERENCE, "La referencia no corresponde al servicio: " + producto.getString("Descripcion"));
        double monto = parseAmount(data.optString("Monto"));
        if (monto <= 0 || (!producto.getString("Monto").isEmpty() && Math.abs(monto - parseAmount(producto.getString("Monto"))) > 0.001)) {
            return answer(AMOUNT_MISMATCH, "El monto no corresponde al servicio");
        }
        synchronized (saldos) {
            if (saldos.get(id) < monto) return answer(NO_BALANCE, "Saldo insuficiente");
            saldos.put(id, saldos.get(id) - monto);
        }
        Map<String, String> datos = new HashMap<>();
        datos.put("Plataforma", String.valueOf(id));
        datos.put("Producto_id", producto.getString("Producto_id"));
        datos.put("Producto", producto.getString("Nombre"));
        datos.put("Cuenta", cuenta);
        Venta v = record(true, Math.round(monto * 100), cuenta, "S", datos);
        v.estado = "Aplicada";
        return put(answer(OK, "Venta de servicio aplicada"), v).put("Saldo", String.format(Locale.ROOT, "%.2f", saldos.get(id)));
    }

    /** qpEstadoServicio: the status of the account's last service sale. */
    private JSONObject estadoServicio() throws JSONException {
        for (int i = ventas.size() - 1; i >= 0; i--) {
            Venta v = ventas.get(i);
            if (v.tipo.equals("S")) return answer(OK, "Venta " + v.numero + " " + v.estado.toLowerCase(Locale.ROOT) + ": "
                + v.datos.get("Producto") + ", cuenta " + v.datos.get("Cuenta") + ", $" + v.monto);
        }
        return answer(NOT_FOUND, "Sin ventas de servicios");
    }

    /** Numbers a new transaction; an approved one gets an approval code. */
    private synchronized Venta record(boolean aprobada, long centavos, String referencia, String tipo, Map<String, String> datos) {
        numero++;
        String aprobacion = aprobada ? String.format(Locale.ROOT, "%06d", numero * 7919L % 1000000) : "";
        Venta v = new Venta(String.valueOf(numero), aprobacion, String.format(Locale.ROOT, "%.2f", centavos / 100.0), referencia, tipo,
            aprobada ? "Aprobada" : "Declinada", datos);
        ventas.add(v);
        return v;
    }

    /** The transaction of the type with the request's number and approval code (or, for services, identifier). */
    private Venta find(JSONObject data, String tipo) {
        String aprobacion = data.optString(tipo.equals("S") ? "IdentificadorTransaccion" : "CodigoAprobacion");
        for (Venta v : ventas) {
            if (v.tipo.equals(tipo) && v.numero.equals(data.optString("NumeroTransaccion")) && aprobacion.equals(v.aprobacion)) return v;
        }
        return null;
    }

    private String voucher(Venta v) {
        StringBuilder text = new StringBuilder("QPAY - COMPROBANTE\nComercio: " + user + "\nFecha: " + v.fecha + " " + v.hora
            + "\nTransaccion: " + v.numero + "  Aprobacion: " + v.aprobacion + "\n");
        for (Map.Entry<String, String> e : v.datos.entrySet()) text.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        text.append("Referencia: ").append(v.referencia).append("\nMonto: $").append(v.monto).append(" MXN\nEstado: ").append(v.estado)
            .append(v.devuelto.isEmpty() ? "" : " ($" + v.devuelto + ")").append("\n").append(v.firma.isEmpty() ? "Sin firma" : "Firma registrada").append("\n");
        return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject answer(String codigo, String descripcion) throws JSONException {
        return new JSONObject().put("CodigoTransaccion", codigo).put("DescripcionCodigo", descripcion);
    }

    private static JSONObject put(JSONObject o, Venta v) throws JSONException {
        o.put("NumeroTransaccion", v.numero).put("CodigoAprobacion", v.aprobacion).put("FechaTransaccion", v.fecha)
            .put("HoraTransaccion", v.hora).put("Monto", v.monto).put("Referencia", v.referencia);
        for (Map.Entry<String, String> e : v.datos.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static double parseAmount(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** pData: Base64 of 256-byte RSA/PKCS#1 blocks, as Util.qpRSAEncryptBlocks writes them. */
    private static String decrypt(KeyPair key, String pData) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(pData);
        Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", BC);
        rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 256) out.write(rsa.doFinal(all, i, Math.min(256, all.length - i)));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An answer as Commond.getAESDecrypt reads it: AES/ECB/PKCS5 with the first 16 characters of the key, Base64. */
    private static String aes(String publicKey, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", BC);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(publicKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The value (hex) of a tag in a hex TLV string, or null. */
    private static String tag(String tlv, String tag) {
        for (int i = 0; i + 4 <= tlv.length(); ) {
            int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16), start = i + tagLen + 2;
            if (tlv.substring(i, i + tagLen).equalsIgnoreCase(tag)) return tlv.substring(start, start + 2 * len);
            i = start + 2 * len;
        }
        return null;
    }
}
