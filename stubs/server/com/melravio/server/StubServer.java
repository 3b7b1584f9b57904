package com.melravio.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend: the tour guide API (api.tourguide.example/v2/api/ and /monuments/get), the
 * global database host (api.tourapp.example) and the uploads host (api.heritage-app.example/v2/uploads/monuments/,
 * also served under api.tourguide.example), and Branch's link service (api.branch.io, see Links). It is our own
 * small replacement written from the app's callers
 * (retrofitservice/*, data/**, BaseDrawerActivity, SplashScreen, ToursActivity, DownloadTourService), JDK only,
 * working on its data folder: the global database versions and monument files it really holds, sizes and MD5s it
 * computes, and the users and sessions it keeps in memory.
 *
 * <p>One HTTPS server per JVM on the loopback address, port 443, for every host (the build points the hosts at
 * this machine through a JVM hosts file and trusts our certificate). Routes go by path; repeated slashes count as
 * one ("monuments//TJMHL/siteInfo.json").
 *
 * <pre>
 * GET  /v2/api/index/get-latest-version?os=android   {"success":"true","data":{"version":N}}, N = newest held
 * GET  /v2/api/index/get-db?os=android&version=N     that version's database bytes; 404 when not held
 * GET  /v2/api/tour/get?monument_id=M&tour_id=T&updated_at=
 *                                                    {"success":true,"data":{"files":[{filename,url,filesize,
 *                                                    checksum,file_type}]}}: the monument's audio and images
 * POST /v2/api/user/login                            finds or creates the user, starts a session: user data,
 *                                                    access token; Set-Cookie: XSRF-TOKEN=..., then session=...
 * POST /v2/api/user/logout                           ends the cookie's session: success true if it existed
 * GET  /v2/api/user/info                             the user of a live session (Cookie, access-token, user_id)
 * GET  /v2/api/purchase/info                         nothing bought: purchase_info [], first_tour_free "used"
 * POST /v2/api/purchase/verify                       refused: success false
 * GET  /monuments/get?os=android                     {"success":true,"data":[ToursData...]}
 * POST /v1/url, /v1/install, /v1/open, /v1/close     Branch's link service on api.branch.io (see Links)
 * GET  /v2/uploads/monuments/CODE/FILE...            the held file's bytes; 404 when absent
 * </pre>
 *
 * <p>System properties: stub.keystore and stub.keystore.password (PKCS12 keystore holding the server's key and
 * certificate; required), stub.data (data folder, default stubs/server-data below the working directory).
 *
 * <p>TLS comes from Conscrypt when it is on the class path (under Robolectric it is installed as the first
 * security provider, and the JDK's own server-side TLS then fails), else from the JDK.
 */
public final class StubServer {

    private static final String UPLOADS_URL = "https://api.heritage-app.example/v2/uploads/monuments/";
    private static final int PORT = 443;
    private static final String API = "/v2/api/";
    private static final String UPLOADS = "/v2/uploads/monuments/";
    private static final int MAX_BODY = 1 << 20;
    private static final int MAX_LOG = 2000;
    /** Set once a server runs in this JVM, whichever class loader started it. */
    private static final String RUNNING = "stub.server.running";

    private static StubServer instance;

    private final Catalog catalog;
    private final Accounts accounts = new Accounts();
    private final Links links = new Links();
    private final HttpsServer server;
    private final Deque<String> requestLog = new ArrayDeque<>();

    /**
     * Starts the server once per JVM and returns it; later calls return the same running server. Its threads are
     * daemons, so it never keeps the JVM alive.
     */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        String running = System.getProperty(RUNNING);
        if (running != null) {
            // Another class loader (a second Robolectric sandbox) loaded this class and started the server; its
            // static instance and state are not visible from here.
            throw new IllegalStateException("stub server: already running in this JVM (" + running + ") under "
                    + "another class loader; keep com.melravio.server out of Robolectric's sandbox loaders "
                    + "(doNotAcquirePackage) or use one sandbox configuration");
        }
        Path data = Paths.get(System.getProperty("stub.data", "stubs/server-data")).toAbsolutePath().normalize();
        if (!Files.isDirectory(data)) {
            throw new IllegalStateException("stub server: no data folder at " + data + " (set -Dstub.data)");
        }
        String keystore = System.getProperty("stub.keystore");
        String password = System.getProperty("stub.keystore.password");
        if (keystore == null || password == null) {
            throw new IllegalStateException("stub server: set -Dstub.keystore=PKCS12 file and "
                    + "-Dstub.keystore.password=its password");
        }
        SSLContext tls;
        try {
            tls = sslContext(Paths.get(keystore), password.toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot set up TLS from " + keystore + ": " + e, e);
        }
        try {
            instance = new StubServer(data, tls);
            System.setProperty(RUNNING, "port " + PORT + ", loaded by "
                    + StubServer.class.getClassLoader());
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot listen on port " + PORT + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("stub server: interrupted while starting", e);
        }
        return instance;
    }

    private StubServer(Path data, SSLContext tls) throws IOException, InterruptedException {
        this.catalog = new Catalog(data);
        this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(getSSLContext().getDefaultSSLParameters());
            }
        });
        AtomicInteger n = new AtomicInteger();
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        Provider conscrypt = conscrypt();
        SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    /** Conscrypt's provider when its classes and native library are present, else null. */
    private static Provider conscrypt() {
        try {
            Class<?> c = Class.forName("org.conscrypt.Conscrypt");
            if (!(Boolean) c.getMethod("isAvailable").invoke(null)) {
                return null;
            }
            return (Provider) c.getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------ for tests

    public Path dataDir() {
        return catalog.dataDir();
    }

    /** The users and live sessions (Accounts.sessions(), users(), session(cookie value)). */
    public Accounts accounts() {
        return accounts;
    }

    /** Branch's link service: the links made (Links.create, resolve). */
    public Links links() {
        return links;
    }

    /** The requests served so far, oldest first, as "METHOD host raw-path[?query] -> status". */
    public List<String> requests() {
        synchronized (requestLog) {
            return Collections.unmodifiableList(new ArrayList<>(requestLog));
        }
    }

    public void clearRequests() {
        synchronized (requestLog) {
            requestLog.clear();
        }
    }

    // ------------------------------------------------------------------------------------------ HTTP plumbing

    /** A reply: JSON (json != null) or a file, with extra headers. */
    private static final class Reply {
        final int status;
        final Object json;
        final Path file;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, Object json, Path file) {
            this.status = status;
            this.json = json;
            this.file = file;
        }

        Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, body, null);
    }

    private static Reply fail(int status, String message) {
        return json(status, Json.obj("success", false, "message", message));
    }

    /** A request the client got wrong; answered 400 with the message. */
    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (BadRequest e) {
            reply = fail(400, e.getMessage());
        } catch (Exception e) {
            reply = fail(500, "server error: " + e);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String query = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + host + " " + ex.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query) + " -> " + reply.status;
        synchronized (requestLog) {
            requestLog.addLast(line);
            while (requestLog.size() > MAX_LOG) {
                requestLog.removeFirst();
            }
        }
        try {
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        Headers h = ex.getResponseHeaders();
        reply.headers.forEach(nv -> h.add(nv[0], nv[1]));
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (reply.file != null) {
            h.set("Content-Type", Catalog.contentType(reply.file));
            long size = Files.size(reply.file);
            if (head) {
                ex.sendResponseHeaders(reply.status, -1);
                return;
            }
            ex.sendResponseHeaders(reply.status, size == 0 ? -1 : size);
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(reply.file, out);
            }
            return;
        }
        byte[] body = Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
        h.set("Content-Type", "application/json; charset=utf-8");
        if (head) {
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                q.putIfAbsent(k, v);
            }
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException, BadRequest {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BODY) {
                    throw new BadRequest("request body too large");
                }
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object. */
    private static Map<?, ?> jsonBody(HttpExchange ex) throws IOException, BadRequest {
        String text = body(ex);
        Object v;
        try {
            v = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("the body is not JSON: " + e.getMessage());
        }
        if (!(v instanceof Map)) {
            throw new BadRequest("the body must be a JSON object");
        }
        return (Map<?, ?>) v;
    }

    private static int intParam(Map<String, String> q, String name) throws BadRequest {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest("missing " + name);
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " must be a number");
        }
    }

    private static void requireAndroid(Map<String, String> q) throws BadRequest {
        if (!"android".equals(q.get("os"))) {
            throw new BadRequest("os must be android");
        }
    }

    // ------------------------------------------------------------------------------------------ routes

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        if (path.startsWith(UPLOADS)) {
            return allow(method, "GET", "HEAD") ? upload(path.substring(UPLOADS.length())) : notAllowed("GET, HEAD");
        }
        Map<String, String> q = query(ex);
        switch (path) {
            case "/monuments/get":
                return allow(method, "GET") ? monuments(q) : notAllowed("GET");
            case API + "index/get-latest-version":
                return allow(method, "GET") ? latestVersion(q) : notAllowed("GET");
            case API + "index/get-db":
                return allow(method, "GET", "HEAD") ? globalDb(q) : notAllowed("GET, HEAD");
            case API + "tour/get":
                return allow(method, "GET") ? tourFiles(q) : notAllowed("GET");
            case API + "user/login":
                return allow(method, "POST") ? login(ex) : notAllowed("POST");
            case API + "user/logout":
                return allow(method, "POST") ? logout(ex) : notAllowed("POST");
            case API + "user/info":
                return allow(method, "GET") ? userInfo(ex, q) : notAllowed("GET");
            case API + "purchase/info":
                return allow(method, "GET") ? purchaseInfo(ex, q) : notAllowed("GET");
            case API + "purchase/verify":
                return allow(method, "POST") ? verifyPurchase(ex) : notAllowed("POST");
            case "/v1/url":
                return allow(method, "POST") ? json(200, links.url(jsonBody(ex))) : notAllowed("POST");
            case "/v1/install":
            case "/v1/open":
                return allow(method, "POST") ? json(200, links.open(jsonBody(ex), path.equals("/v1/install")))
                        : notAllowed("POST");
            case "/v1/close":
                return allow(method, "POST") ? json(200, links.close()) : notAllowed("POST");
            default:
                return fail(404, "no such endpoint: " + path);
        }
    }

    private static boolean allow(String method, String... allowed) {
        for (String a : allowed) {
            if (a.equals(method)) {
                return true;
            }
        }
        return false;
    }

    private static Reply notAllowed(String allowed) {
        return fail(405, "method not allowed").header("Allow", allowed);
    }

    /** GET index/get-latest-version: VersionResponse, whose success is the text "true". */
    private Reply latestVersion(Map<String, String> q) throws Exception {
        requireAndroid(q);
        int latest = catalog.latestGlobalDbVersion();
        if (latest < 0) {
            return json(404, Json.obj("success", "false", "message", "no global database is held"));
        }
        return json(200, Json.obj("success", "true", "data", Json.obj("version", latest)));
    }

    /** GET index/get-db: the database file of that version. */
    private Reply globalDb(Map<String, String> q) throws Exception {
        requireAndroid(q);
        int version = intParam(q, "version");
        Path f = catalog.globalDb(version);
        if (f == null) {
            return fail(404, "global database version " + version + " is not held");
        }
        return new Reply(200, null, f).header("Content-Disposition",
                "attachment; filename=\"" + f.getFileName() + "\"");
    }

    /** GET tour/get: GetFilesResponse listing the monument's audio and images, with sizes and MD5s. */
    private Reply tourFiles(Map<String, String> q) throws Exception {
        int monumentId = intParam(q, "monument_id");
        int tourId = intParam(q, "tour_id");
        long since = since(q.get("updated_at"));
        Catalog.Monument m = catalog.monument(monumentId);
        if (m == null) {
            return noFiles("no monument " + monumentId);
        }
        if (!m.tours.contains(tourId)) {
            return noFiles("monument " + monumentId + " has no tour " + tourId);
        }
        if (catalog.monumentDir(m) == null) {
            return noFiles("no content is held for monument " + m.code);
        }
        List<Object> files = new ArrayList<>();
        for (Catalog.TourFile f : catalog.tourFiles(m, since)) {
            String folder = f.type.equals("audio") ? "audio" : "images";
            files.add(Json.obj("filename", f.filename,
                    "url", uploadUrl(Arrays.asList(m.code, folder, f.filename)),
                    "filesize", String.valueOf(f.size), "checksum", f.md5, "file_type", f.type));
        }
        return json(200, Json.obj("success", true, "data", Json.obj("files", files)));
    }

    /** A failed tour/get still carries data.files, so a client reading the list finds it empty. */
    private static Reply noFiles(String message) {
        return json(404, Json.obj("success", false, "message", message,
                "data", Json.obj("files", Collections.emptyList())));
    }

    /** updated_at: empty for every file, else epoch seconds or "yyyy-MM-dd HH:mm:ss" (UTC). */
    private static long since(String updatedAt) throws BadRequest {
        if (updatedAt == null || updatedAt.trim().isEmpty()) {
            return 0;
        }
        String v = updatedAt.trim();
        if (v.matches("\\d{1,12}")) {
            return Long.parseLong(v) * 1000;
        }
        try {
            return LocalDateTime.parse(v, Catalog.TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new BadRequest("updated_at must be empty, epoch seconds or yyyy-MM-dd HH:mm:ss");
        }
    }

    /** GET monuments/get: OtherToursResponse, one ToursData per monument held in monuments.json. */
    private Reply monuments(Map<String, String> q) throws Exception {
        requireAndroid(q);
        List<Object> data = new ArrayList<>();
        for (Catalog.Monument m : catalog.monuments()) {
            String imageUrl = "";
            if (!m.image.isEmpty()) {
                List<String> segments = new ArrayList<>();
                segments.add(m.code);
                Collections.addAll(segments, m.image.split("/"));
                if (catalog.upload(segments) != null) {
                    imageUrl = uploadUrl(segments);
                }
            }
            data.add(Json.obj("monument_id", String.valueOf(m.id), "monument_name", m.name,
                    "monument_description", m.description, "monument_city", m.city,
                    "monument_country", m.country, "is_live", m.live ? "1" : "0", "bundle_id", m.bundleId,
                    "app_link", m.appLink, "image_url", imageUrl, "created_at", m.createdAt,
                    "updated_at", catalog.updatedAt(m)));
        }
        return json(200, Json.obj("success", true, "data", data));
    }

    /** GET/HEAD uploads/monuments/...: the held file. */
    private Reply upload(String rest) {
        List<String> segments = new ArrayList<>();
        for (String s : rest.split("/", -1)) {
            if (s.isEmpty()) {
                continue;
            }
            String decoded = decodeSegment(s);
            if (decoded == null) {
                return fail(400, "bad path");
            }
            segments.add(decoded);
        }
        Path f = catalog.upload(segments);
        if (f == null) {
            return fail(404, "no such file: " + String.join("/", segments));
        }
        return new Reply(200, null, f);
    }

    // ------------------------------------------------------------------------------------------ accounts

    /** POST user/login: LoginResponse; in Set-Cookie a framework's XSRF-TOKEN first, the session cookie last. */
    private Reply login(HttpExchange ex) throws Exception {
        Map<?, ?> body = jsonBody(ex);
        String service = Json.text(body, "service");
        String token = Json.text(body, "token");
        if (service == null || !(service.equals("google") || service.equals("facebook"))) {
            throw new BadRequest("service must be google or facebook");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new BadRequest("missing token");
        }
        Accounts.User user = accounts.findOrCreate(service, Accounts.identify(service, token.trim()));
        Accounts.Session session = accounts.startSession(user, Json.text(body, "device_id"),
                Json.text(body, "device_token"), Json.text(body, "token_expiry_date"));
        Map<String, Object> data = Json.obj("user_info", user.toJson(), "purchase_info", Collections.emptyList(),
                "access_token", session.accessToken, "first_tour_free", "used");
        return json(200, Json.obj("success", true, "data", data))
                .header("Set-Cookie", "XSRF-TOKEN=" + java.util.UUID.randomUUID() + "; Path=/")
                .header("Set-Cookie", session.setCookie());
    }

    /** POST user/logout: ends the cookie's session; success says whether there was one. */
    private Reply logout(HttpExchange ex) throws Exception {
        Map<?, ?> body = jsonBody(ex);
        String cookie = Accounts.cookieValue(ex.getRequestHeaders().get("Cookie"));
        Accounts.Session s = accounts.session(cookie);
        if (s == null) {
            return json(200, Json.obj("success", false, "message", "no live session for this cookie"));
        }
        String userId = Json.text(body, "user_id");
        if (userId != null && !userId.isEmpty() && !userId.equals(s.user.id)) {
            return json(200, Json.obj("success", false, "message", "the session belongs to another user"));
        }
        accounts.end(s.id);
        return json(200, Json.obj("success", true));
    }

    /** GET user/info: UserInfoResponse for the cookie's session, if its access token and user id match. */
    private Reply userInfo(HttpExchange ex, Map<String, String> q) {
        Accounts.Session s = accounts.session(Accounts.cookieValue(ex.getRequestHeaders().get("Cookie")));
        if (s == null) {
            return fail(401, "not signed in");
        }
        if (!s.accessToken.equals(ex.getRequestHeaders().getFirst("access-token"))) {
            return fail(401, "wrong access token");
        }
        String userId = q.get("user_id");
        if (userId != null && !userId.isEmpty() && !userId.equals(s.user.id)) {
            return fail(403, "the session belongs to another user");
        }
        return json(200, Json.obj("success", true, "data", s.user.toJson()));
    }

    /**
     * GET purchase/info: as a billing server that has recorded no purchase, it answers for a signed-in user with
     * an empty purchase_info list and first_tour_free "used".
     */
    private Reply purchaseInfo(HttpExchange ex, Map<String, String> q) {
        Accounts.Session s = accounts.sessionByAccessToken(ex.getRequestHeaders().getFirst("access-token"));
        if (s == null) {
            return fail(401, "unknown access token");
        }
        String userId = q.get("user_id");
        if (userId != null && !userId.isEmpty() && !userId.equals(s.user.id)) {
            return fail(403, "the access token belongs to another user");
        }
        return json(200, Json.obj("success", true, "purchase_info", Collections.emptyList(),
                "first_tour_free", "used"));
    }

    /** POST purchase/verify: this server holds no store records, so it verifies nothing. */
    private Reply verifyPurchase(HttpExchange ex) throws Exception {
        jsonBody(ex);
        Accounts.Session s = accounts.session(Accounts.cookieValue(ex.getRequestHeaders().get("Cookie")));
        if (s == null) {
            s = accounts.sessionByAccessToken(ex.getRequestHeaders().getFirst("access-token"));
        }
        if (s == null) {
            return fail(401, "not signed in");
        }
        return json(200, Json.obj("success", false, "message", "the purchase could not be verified"));
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** The uploads host's URL of a held file, each path segment percent-encoded. */
    private static String uploadUrl(List<String> segments) {
        StringBuilder url = new StringBuilder(UPLOADS_URL);
        for (int i = 0; i < segments.size(); i++) {
            url.append(i == 0 ? "" : "/").append(encode(segments.get(i)));
        }
        return url.toString();
    }

    /** Percent-encodes one path segment (RFC 3986 unreserved characters stay). */
    static String encode(String segment) {
        StringBuilder sb = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /** Decodes %XX escapes of a path segment ('+' stays a plus); null when an escape is malformed. */
    static String decodeSegment(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 2 >= s.length()) {
                    return null;
                }
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
