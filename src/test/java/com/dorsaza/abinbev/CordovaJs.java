package com.dorsaza.abinbev;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Plays cordova.js (android/exec.js) against a real CordovaActivity under Robolectric. */
public final class CordovaJs {
    public final CordovaActivity activity;
    public final WebView webView;
    private final ExposedJsApi nativeApi;
    private final int secret;
    private int callbackId = 1;
    private final List<Result> arrived = new ArrayList<>();
    private long polled = System.nanoTime();

    /** One decoded native->JS message: what cordova.callbackFromNative would get. */
    public static final class Result {
        public final boolean success; public final int status; public final boolean keep;
        public final String callbackId; public final String payload;
        Result(boolean success, int status, boolean keep, String callbackId, String payload) {
            this.success = success; this.status = status; this.keep = keep; this.callbackId = callbackId; this.payload = payload;
        }
        @Override public String toString() { return (success ? "OK " : "ERROR ") + payload; }
    }

    public CordovaJs(Class<? extends CordovaActivity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        webView = (WebView) activity.findViewById(100);                 // CordovaActivity.createViews: setId(100)
        nativeApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        String url = webView.getUrl();                                  // what loadUrl(launchUrl) asked for
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);   // page starts: bridge reset
        // exec.js: bridgeSecret = +prompt('', 'gap_init:' + nativeToJsBridgeMode); mode 0 = POLLING
        final JsPromptResult answer = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);        // stops the 20 s load timeout
    }

    /** Runs the UI thread's queue, its clock moved on by the time since 'since' (System.nanoTime); gives the time now. */
    public static long idleUiThread(long since) {
        long now = System.nanoTime();
        ShadowLooper.idleMainLooper(now - since, TimeUnit.NANOSECONDS);
        return now;
    }

    /** cordova.exec(success, fail, service, action, args): returns the call's callback id. */
    public String send(String service, String action, String jsonArgs) throws Exception {
        String id = service + callbackId++;
        arrived.addAll(decode(nativeApi.exec(secret, service, action, id, jsonArgs)));
        return id;
    }

    /**
     * The answers that arrived since the last poll: runs the UI thread's queue, its clock moved on by the time that
     * passed since (so that delayed tasks come due as on a device), then polls as exec.js does.
     */
    public List<Result> poll() throws Exception {
        polled = idleUiThread(polled);                                     // results posted to the UI thread
        arrived.addAll(decode(nativeApi.retrieveJsMessages(secret, false)));
        List<Result> out = new ArrayList<>(arrived);
        arrived.clear();
        return out;
    }

    /** Sends a call and waits for its first answer (null after timeoutMs); other calls' answers are dropped. */
    public Result exec(String service, String action, String jsonArgs, long timeoutMs) throws Exception {
        return await(send(service, action, jsonArgs), timeoutMs);
    }

    /** Waits for the first answer to the call with this callback id (null after timeoutMs); other calls' answers are dropped. */
    public Result await(String id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() <= end) {
            for (Result r : poll()) if (r.callbackId.equals(id)) return r;
            Thread.sleep(10);
        }
        return null;
    }

    /** Decodes NativeToJsMessageQueue.popAndEncode output: "len msg" repeated, '*' when more wait. */
    static List<Result> decode(String s) {
        List<Result> out = new ArrayList<>();
        int i = 0;
        while (s != null && i < s.length() && s.charAt(i) != '*') {
            int sp = s.indexOf(' ', i);
            int len = Integer.parseInt(s.substring(i, sp));
            String msg = s.substring(sp + 1, sp + 1 + len);
            i = sp + 1 + len;
            if (msg.charAt(0) != 'S' && msg.charAt(0) != 'F') continue;    // 'J' = JS to eval
            int a = msg.indexOf(' '), b = msg.indexOf(' ', a + 1);
            String payload = msg.substring(b + 1);
            char t = payload.charAt(0);
            String value = t == 's' ? payload.substring(1) : t == 'n' ? payload.substring(1)
                : t == 't' ? "true" : t == 'f' ? "false" : t == 'N' ? "null" : payload;
            out.add(new Result(msg.charAt(0) == 'S', Integer.parseInt(msg.substring(2, a)), msg.charAt(1) == '1',
                msg.substring(a + 1, b), value));
        }
        return out;
    }
}
