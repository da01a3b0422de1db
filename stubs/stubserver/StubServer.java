/*
 * Stand-in for the outside servers the library talks to: the API gateway (/gw/), the upload server
 * (/mc/), the CDN (/cdn/) and the persistent-link push server (/push). One small HTTP/1.1 server on
 * com.sun.net.httpserver, bound to 127.0.0.1, started by tests and the example (start) or as a program
 * (main); the upload server is its HTTPS side, on a second port, with a self-signed key for 127.0.0.1
 * that the JDK's keytool makes at start. Written from what the callers in this repository send and read.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in server. Gateway answers are {"api","v","ret":["CODE::message"],"data":{...}}.
 */
public class StubServer {

    public static final String TIMESTAMP_API = "mtop.common.getTimestamp";
    public static final String UPLOAD_TOKEN_API = "mtop.sys.getUploadToken";
    public static final String ECHO_API = "mtop.stub.echo";

    /** Largest distance in seconds between a call's t and the server's clock. */
    private static final long MAX_CLOCK_SKEW = 300;
    /** What the echo's m-async answers 22 give the client: its poll limit and poll delay (ms). */
    private static final int ASYNC_TRY_TIME = 3;
    private static final int ASYNC_POLL_DELAY_MS = 100;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final HttpsServer uploadServer;
    private final SSLContext sslContext;
    private final ExecutorService executor;
    private final File staticDir;
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final List<Map<String, String>> calls = new ArrayList<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, AsyncTask> asyncTasks = new ConcurrentHashMap<>();
    private final List<OutputStream> pushStreams = new CopyOnWriteArrayList<>();
    private volatile long clockOffsetSeconds;
    private volatile long maxBodyLength = 64 * 1024;
    private volatile int asyncPolls = 2;

    /** A file being uploaded under a token: the size and CRC32 given for it and the bytes held. */
    private static class Upload {
        final long size;
        final long crc;
        final long maxBodyLength;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean complete;

        Upload(long size, long crc, long maxBodyLength) {
            this.size = size;
            this.crc = crc;
            this.maxBodyLength = maxBodyLength;
        }
    }

    /** An echo call answered with m-async: the data first sent and the answers 22 given so far. */
    private static class AsyncTask {
        final JsonElement data;
        int pollAnswers = 1;

        AsyncTask(JsonElement data) {
            this.data = data;
        }
    }

    /** An HTTP exchange handler that may throw; the route answers 500 then. */
    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private StubServer(int port, File staticDir) throws IOException {
        this.staticDir = staticDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        sslContext = selfSignedContext();
        uploadServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploadServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        uploadServer.setExecutor(executor);
        route(server, "/gw/", this::gateway);
        route(uploadServer, "/mc/", this::upload);
        route(server, "/cdn/", this::cdn);
        route(server, "/push", this::pushStream);
    }

    /** A key and certificate for 127.0.0.1 from the JDK's keytool; the context serves it and trusts it. */
    private static SSLContext selfSignedContext() throws IOException {
        File file = new File(Files.createTempDirectory("stubserver").toFile(), "key.p12");
        char[] pass = "stubserver".toCharArray();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(pass)).redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + out);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, pass);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
            file.getParentFile().delete();
        }
    }

    /** Starts a server on 127.0.0.1 at port (0 = a free port); staticDir (may be null) holds /cdn/ files. */
    public static StubServer start(int port, File staticDir) throws IOException {
        StubServer s = new StubServer(port, staticDir);
        s.server.start();
        s.uploadServer.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the gateway's domain for the client. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /** "127.0.0.1:PORT" of the upload server, which speaks HTTPS. */
    public String getUploadHost() {
        return "127.0.0.1:" + uploadServer.getAddress().getPort();
    }

    /** Trusts the upload server's certificate: a client that connects with it accepts the server. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void addApp(String appKey, String appSecret) {
        apps.put(appKey, appSecret);
    }

    /** Sets the server's clock against the real one. */
    public void setClockOffsetSeconds(long seconds) {
        clockOffsetSeconds = seconds;
    }

    /** The largest upload part that the upload tokens handed out from now on allow. */
    public void setMaxBodyLength(long bytes) {
        maxBodyLength = bytes;
    }

    /** How many m-async 22 answers an asynchronous echo gives before its 20 answer. */
    public void setAsyncPolls(int n) {
        asyncPolls = n;
    }

    /** Every gateway call received, in order: its parameters plus the request header "m-async" if sent. */
    public List<Map<String, String>> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Writes one line {"serviceId","data"} to every open /push stream. */
    public void push(String serviceId, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("serviceId", serviceId);
        msg.addProperty("data", data);
        byte[] line = (GSON.toJson(msg) + "\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : pushStreams) {
            try {
                synchronized (out) {
                    out.write(line);
                    out.flush();
                }
            } catch (IOException e) {
                pushStreams.remove(out);
            }
        }
    }

    public void stop() {
        for (OutputStream out : pushStreams) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the client has gone already
            }
        }
        pushStreams.clear();
        server.stop(0);
        uploadServer.stop(0);
        executor.shutdownNow();
    }

    /** Program use: {@code port staticDir|- appKey=secret...}; prints the port. */
    public static void main(String[] args) throws IOException {
        File dir = args.length > 1 && !"-".equals(args[1]) ? new File(args[1]) : null;
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, dir);
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            s.addApp(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        System.out.println(s.getPort());
    }

    private void route(HttpServer on, String path, Route route) {
        on.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                try {
                    send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the answer had begun; the client sees a broken response
                }
                ex.close();
            }
        });
    }

    // ---- the gateway ----

    private void gateway(HttpExchange ex) throws Exception {
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String async = ex.getRequestHeaders().getFirst("m-async");
        Map<String, String> call = new LinkedHashMap<>(p);
        if (async != null) {
            call.put("m-async", async);
        }
        synchronized (calls) {
            calls.add(call);
        }

        String api = p.get("api");
        String secret = p.get("appKey") == null ? null : apps.get(p.get("appKey"));
        JsonElement data = new JsonObject();
        String ret = "SUCCESS::ok";
        String asyncAnswer = null;
        if (secret == null || !sign(p, secret).equalsIgnoreCase(String.valueOf(p.get("sign")))) {
            ret = "FAIL_SYS_ILLEGAL_ACCESS::illegal access: unknown app key or wrong sign";
        } else if (!TIMESTAMP_API.equals(api) && !isFresh(p.get("t"))) {
            // the timestamp API is what a client with a wrong clock asks, so it is not refused for t
            ret = "FAIL_SYS_REQUEST_EXPIRED::request expired: t too far from the server's clock";
        } else if (TIMESTAMP_API.equals(api)) {
            ((JsonObject) data).addProperty("systime", String.valueOf(nowSeconds()));
        } else if (UPLOAD_TOKEN_API.equals(api)) {
            data = uploadToken(JsonParser.parseString(p.get("data")).getAsJsonObject());
        } else if (ECHO_API.equals(api)) {
            JsonElement sent = JsonParser.parseString(p.get("data"));
            data = sent;
            if ("10".equals(async)) {
                if (asyncPolls > 0) {
                    String rtId = UUID.randomUUID().toString();
                    asyncTasks.put(rtId, new AsyncTask(sent));
                    data = pollAnswer(rtId);
                    asyncAnswer = "22";
                } else {
                    asyncAnswer = "20";
                }
            } else if ("12".equals(async) && sent.isJsonObject() && sent.getAsJsonObject().has("rtId")) {
                String rtId = sent.getAsJsonObject().get("rtId").getAsString();
                AsyncTask task = asyncTasks.get(rtId);
                if (task != null) {
                    synchronized (task) {
                        if (task.pollAnswers < asyncPolls) {
                            task.pollAnswers++;
                            data = pollAnswer(rtId);
                            asyncAnswer = "22";
                        } else {
                            asyncTasks.remove(rtId);
                            data = task.data;
                            asyncAnswer = "20";
                        }
                    }
                }
            }
        } else {
            ret = "FAIL_SYS_API_NOT_FOUNDED::api not found";
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("api", api);
        answer.addProperty("v", p.get("v"));
        JsonArray retArray = new JsonArray();
        retArray.add(ret);
        answer.add("ret", retArray);
        answer.add("data", data);
        if (asyncAnswer != null) {
            ex.getResponseHeaders().set("m-async", asyncAnswer);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** HMAC-SHA1 (lower-case hex) over ecode&appKey&data&t&api&v&sid&ttid&deviceId&lat&lng. */
    private static String sign(Map<String, String> p, String secret) throws Exception {
        String base = String.join("&", orEmpty(p.get("ecode")), p.get("appKey"), p.get("data"), p.get("t"),
                p.get("api"), p.get("v"), orEmpty(p.get("sid")), orEmpty(p.get("ttid")),
                orEmpty(p.get("deviceId")), orEmpty(p.get("lat")), orEmpty(p.get("lng")));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(base.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private long nowSeconds() {
        return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
    }

    private boolean isFresh(String t) {
        try {
            return Math.abs(Long.parseLong(t) - nowSeconds()) <= MAX_CLOCK_SKEW;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static JsonObject pollAnswer(String rtId) {
        JsonObject d = new JsonObject();
        d.addProperty("rtId", rtId);
        d.addProperty("tryTime", ASYNC_TRY_TIME);
        d.addProperty("tkStartTime", ASYNC_POLL_DELAY_MS);
        return d;
    }

    /** A token for the file whose size and crc the request data gives. */
    private JsonObject uploadToken(JsonObject req) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long max = maxBodyLength;
        uploads.put(token, new Upload(req.get("size").getAsLong(), req.get("crc").getAsLong(), max));
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("serverAddress", getUploadHost());
        d.addProperty("maxBodyLength", max);
        d.addProperty("retryCount", 3);
        d.addProperty("timeout", 600000);
        return d;
    }

    // ---- the upload server ----

    private void upload(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String op = parts.length == 4 ? parts[2] : "";
        Upload u = parts.length == 4 ? uploads.get(parts[3]) : null;
        if (u == null) {
            uploadError(ex, 404, "unknown upload token");
            return;
        }
        String location = "https://" + getUploadHost() + "/mc/file/" + parts[3];
        synchronized (u) {
            switch (op) {
                case "file":
                    if (u.complete) {
                        send(ex, 200, u.bytes.toByteArray());
                    } else {
                        uploadError(ex, 404, "upload not complete");
                    }
                    return;
                case "head":
                    ex.getResponseHeaders().set("Offset", String.valueOf(u.bytes.size()));
                    send(ex, 200, new byte[0]);
                    return;
                case "post":
                case "patch":
                    break;
                default:
                    uploadError(ex, 404, "unknown upload path");
                    return;
            }
            if ("patch".equals(op)) {
                String offset = ex.getRequestHeaders().getFirst("Offset");
                if (offset == null || Long.parseLong(offset.trim()) != u.bytes.size()) {
                    uploadError(ex, 409, "offset " + offset + " is not the held length " + u.bytes.size());
                    return;
                }
            } else {
                u.bytes.reset();
                u.complete = false;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > u.maxBodyLength || u.bytes.size() + body.length > u.size) {
                uploadError(ex, 400, "part too long");
                return;
            }
            u.bytes.write(body);
            if (u.bytes.size() < u.size) {
                send(ex, "post".equals(op) ? 201 : 200, new byte[0]);
                return;
            }
            CRC32 crc = new CRC32();
            crc.update(u.bytes.toByteArray());
            if (crc.getValue() != u.crc) {
                u.bytes.reset();
                uploadError(ex, 400, "crc32 mismatch");
                return;
            }
            u.complete = true;
            ex.getResponseHeaders().set("Location", location);
            send(ex, 200, new byte[0]);
        }
    }

    private static void uploadError(HttpExchange ex, int status, String message) throws IOException {
        ex.getResponseHeaders().set("Error-Message", message);
        send(ex, status, new byte[0]);
    }

    // ---- the CDN and the push server ----

    private void cdn(HttpExchange ex) throws IOException {
        File f = staticDir == null ? null : new File(staticDir, ex.getRequestURI().getPath().substring(5));
        if (f == null || !f.isFile()) {
            send(ex, 404, new byte[0]);
        } else {
            send(ex, 200, Files.readAllBytes(f.toPath()));
        }
    }

    private void pushStream(HttpExchange ex) throws IOException {
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String data = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            push(parseForm(ex.getRequestURI().getRawQuery()).get("serviceId"), data);
            send(ex, 200, new byte[0]);
            return;
        }
        // chunked and left open: push writes to it
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        pushStreams.add(ex.getResponseBody());
    }

    // ---- helpers ----

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return m;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** Sends status and body (an empty body sends no length) and ends the exchange. */
    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
