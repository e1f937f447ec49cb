// Stand-in for the app's API server (server time, app info, the APK), a server that can't be had
// here; not a defect. An HTTP server on 127.0.0.1 (any free port) that answers the app's form posts
// as its request and response handlers expect: "v1/10" gives the server time; "v1/15" decrypts the
// word, checks its CheckKey against the signature SignBuilder makes from pid and Tp, and answers the
// app info AES-encrypted with the key the app derives from that signature (a bad signature gets
// status "False"). Whoever starts it sets the version, upgrade type and APK it offers; the APK is
// served at appurl with a Last-Modified header, its MD5 computed the way the app's FileMd5 does.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    private static final String PID = "14201";
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final String wordKey;
    private volatile String version = "";
    private volatile String upgradeType = "";
    private volatile byte[] apk = new byte[0];
    private volatile long lastModified;
    private volatile boolean corruptDownload;
    private volatile String appInfoErrorCode;
    private volatile int apkRequests;

    /**
     * @param wordKey the key the app encrypts its word with (ParamsBuilder.getKey of the build)
     */
    public ApiServer(String wordKey) throws IOException {
        this.wordKey = wordKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::api);
        server.createContext("/apk/", this::apk);
        server.start();
    }

    /** The base URL for SpUtils.PER_KEY_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Offers this APK as the app's version, with the upgrade type ("99" forces it). */
    public void offer(String version, String upgradeType, byte[] apk) {
        this.version = version;
        this.upgradeType = upgradeType;
        this.apk = apk.clone();
        this.lastModified = System.currentTimeMillis() / 1000 * 1000;
    }

    /** When true, the APK's last byte is changed on the way out, so the download is not what the MD5 tells. */
    public void setCorruptDownload(boolean corrupt) {
        this.corruptDownload = corrupt;
    }

    /** While not null, the app info is refused with this errorCode (e.g. "9001", the session expired). */
    public void setAppInfoErrorCode(String errorCode) {
        this.appInfoErrorCode = errorCode;
    }

    /** How many requests for the APK have come in. */
    public int getApkRequests() {
        return apkRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String type = exchange.getRequestURI().getPath().substring("/v1/".length());
        JsonObject answer = new JsonObject();
        answer.addProperty("type", type);
        answer.addProperty("return", "");
        if ("10".equals(type)) {
            succeed(answer, String.valueOf(System.currentTimeMillis()));
        } else if ("15".equals(type)) {
            JsonObject word = readWord(form.get("word"));
            String timestamp = word.has("Tp") ? word.get("Tp").getAsString() : "";
            String signature = sign(form.get("pid") + timestamp);
            if (!PID.equals(form.get("pid")) || !word.has("CheckKey") || !signature.equals(word.get("CheckKey").getAsString())) {
                fail(answer, "101", "Signature check failed");
            } else if (appInfoErrorCode != null) {
                fail(answer, appInfoErrorCode, "Refused");
            } else {
                Map<String, String> info = new HashMap<>();
                info.put("android_app_md5", fileMd5(apk));
                info.put("appurl", baseUrl() + "apk/t620_" + version + ".apk");
                info.put("appversion_android", version);
                info.put("appversion_upgrade_type", upgradeType);
                info.put("appversion_ios", version);
                String key = signature.substring(0, 16);
                succeed(answer, escapeUrl(encrypt(gson.toJson(info), key)));
            }
        } else {
            fail(answer, "404", "Unknown type " + type);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void fail(JsonObject answer, String errorCode, String msg) {
        answer.addProperty("status", "False");
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("msg", msg);
        answer.addProperty("data", "");
    }

    private static void succeed(JsonObject answer, String data) {
        answer.addProperty("status", "True");
        answer.addProperty("errorCode", "0");
        answer.addProperty("msg", "");
        answer.addProperty("data", data);
    }

    // Serves the offered APK; a "Range: bytes=a-b" request gets that part (206), as okdownload asks.
    private void apk(HttpExchange exchange) throws IOException {
        apkRequests++;
        byte[] body = apk.clone();
        if (corruptDownload && body.length > 0) {
            body[body.length - 1] ^= 0x55;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(ends[1]), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            code = 206;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        send(exchange, code, "application/vnd.android.package-archive", body);
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException closedByClient) {
            // the app may read the headers only (the Last-Modified check) and hang up
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** md5(md5(text) upper-case hex, its first 15 chars) upper-case hex, as SignBuilder signs. */
    static String sign(String text) {
        return hex(md5(hex(md5(text.getBytes(StandardCharsets.UTF_8)), false).substring(0, 15)
                .getBytes(StandardCharsets.UTF_8)), false);
    }

    /**
     * As FileMd5: the digest runs over each 256 KiB chunk written as lower-case hex, and is given as
     * upper-case hex.
     */
    static String fileMd5(byte[] file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (int from = 0; from < file.length; from += 256 * 1024) {
                byte[] chunk = Arrays.copyOfRange(file, from, Math.min(file.length, from + 256 * 1024));
                digest.update(hex(chunk, true).getBytes(StandardCharsets.US_ASCII));
            }
            return hex(digest.digest(), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, boolean lower) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format(lower ? "%02x" : "%02X", b & 0xff));
        }
        return out.toString();
    }

    // AES/CBC without padding, the text padded with zero bytes, key and IV the same, Base64: AesCipher's form.
    private static String encrypt(String text, String key) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(key.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The word decrypted and parsed; one that does not decrypt to JSON (another key) is empty.
    private JsonObject readWord(String word) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wordKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(wordKey.getBytes(StandardCharsets.UTF_8)));
            byte[] json = cipher.doFinal(Base64.getDecoder().decode(unescapeUrl(word)));
            JsonObject parsed = gson.fromJson(new String(json, StandardCharsets.UTF_8).trim(), JsonObject.class);
            return parsed != null ? parsed : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static String escapeUrl(String base64) {
        return base64.replace("+", "%2B").replace("=", "%3D").replace("/", "%2F");
    }

    private static String unescapeUrl(String text) {
        return text == null ? "" : text.replace("%2B", "+").replace("%3D", "=").replace("%2F", "/");
    }
}
