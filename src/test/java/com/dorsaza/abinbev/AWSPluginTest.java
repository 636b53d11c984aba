/*
 * Drives AWSPlugin's downloadS3File through the Cordova bridge against a LocalS3 built over a
 * temporary folder. Each test checks the decoded bridge answer and the file left in the activity's
 * files directory. Before each test, the two objects are placed under a promociones folder, and
 * the keys are given relative to that folder. After each test, the LocalS3 is closed.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AWSPluginTest {
    /**
     * A successful answer decodes as "OK " followed by the plugin's JSON payload.
     */
    private static final String OK = "OK {\"codeResponse\":200,\"msgResponse\":\"Download Success!\"}";
    private LocalS3 s3;
    private CordovaJs js;

    @Before public void start() throws Exception {
        Path folder = Files.createTempDirectory("s3");
        put(folder, "promociones/fotos/2024/oferta1.txt", "oferta uno");
        put(folder, "promociones/fotos/sin-foto.txt", "sin foto");
        s3 = new LocalS3(folder);
        js = new CordovaJs(MainActivity.class);
    }

    @After public void stop() throws Exception {
        s3.close();
    }

    /**
     * Creates any missing parent folders, so a nested object path can be written.
     */
    private static void put(Path folder, String object, String text) throws Exception {
        Path f = folder.resolve(object);
        Files.createDirectories(f.getParent());
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    private CordovaJs.Result download(String key, String secret, String fallbackKey) throws Exception {
        JSONObject credentials = new JSONObject().put("accessKeyId", LocalS3.ACCESS_KEY).put("secretAccessKey", secret);
        // Arguments are, in order: the key, promociones, "10", the credentials as a JSON string
        // rather than an object, and the fallback key.
        JSONArray args = new JSONArray().put(key).put("promociones").put("10").put(credentials.toString()).put(fallbackKey);
        // Waits up to 30 seconds for this call's first answer.
        return js.exec("AWSPlugin", "downloadS3File", args.toString(), 30000);
    }

    private String saved(String key) throws Exception {
        // Reads the file under the activity's files directory, at the same relative path as the
        // requested key.
        return new String(Files.readAllBytes(new File(js.activity.getFilesDir(), key).toPath()), StandardCharsets.UTF_8);
    }

    @Test public void objectInANestedFolderIsSavedInTheAppFiles() throws Exception {
        assertEquals(OK, download("fotos/2024/oferta1.txt", LocalS3.SECRET_KEY, "fotos/sin-foto.txt").toString());
        assertEquals("oferta uno", saved("fotos/2024/oferta1.txt"));
    }

    @Test public void missingObjectFallsBackToTheFallbackKey() throws Exception {
        assertEquals(OK, download("fotos/no-existe.txt", LocalS3.SECRET_KEY, "fotos/sin-foto.txt").toString());
        // The fallback object's contents are saved under the requested key, not under the fallback
        // key.
        assertEquals("sin foto", saved("fotos/no-existe.txt"));
    }

    @Test public void wrongSecretAnswersTheFailure() throws Exception {
        assertEquals("ERROR {\"codeResponse\":500,\"msgResponse\":\"Fail download\"}",
            download("fotos/2024/oferta1.txt", "wrong-secret", "fotos/sin-foto.txt").toString());
        // A download that fails must leave no file at the requested path.
        assertEquals(false, new File(js.activity.getFilesDir(), "fotos/2024/oferta1.txt").exists());
    }
}
