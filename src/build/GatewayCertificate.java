// Build step run by Maven (exec-maven-plugin, phase generate-test-resources) with the JDK's single-file
// source launcher:  java src/build/GatewayCertificate.java <dir>
// Makes, once, the key and self-signed certificate for 127.0.0.1 of the qPay gateway stand-in
// (dir/gateway.p12) and a trust store holding that certificate (dir/truststore.p12), both PKCS12 with the
// password qpay-gateway. Surefire gives the trust store to the tests and the run command as the platform's
// (javax.net.ssl.trustStore) from the JVM's start, before anything reads the platform's trust.
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GatewayCertificate {
    public static void main(String[] a) throws Exception {
        File dir = new File(a[0]), keyStore = new File(dir, "gateway.p12"), trustStore = new File(dir, "truststore.p12"), cert = new File(dir, "gateway.cer");
        if (trustStore.exists()) return;
        dir.mkdirs();
        keyStore.delete();
        keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.getPath());
        keytool("-exportcert", "-alias", "gateway", "-keystore", keyStore.getPath(), "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(), "-keystore", trustStore.getPath());
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", "qpay-gateway"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }
}
