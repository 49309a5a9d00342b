// Stand-in for the institution's lecture-capture server, for tests and local runs (not app code).
package lecturecap.stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * One HTTPS server, on port 443 of the address that the hosts file (-Djdk.net.hosts.file, e.g.
 * stubs/hosts: 127.0.0.1) gives central.lecturecap.example, for every name in stubs/hosts: the code
 * resolver (SOAP), the REST API and media of the ServiceURL host, and S3 for the upload bucket.
 * Requests are routed by Host header and path. State lives in memory; what a person or a test in
 * another process may want to see is also in files under target/stub/: outbox.txt (mails),
 * devices.txt (registered push tokens), s3/ (uploaded objects). A test may put a ProtocolVersion
 * for api/user/details into protocol-version.txt.
 */
public final class StubServer {
    /** What the resolver hands out; REST calls and media go to this host. */
    public static final String SERVICE_URL = "https://app.lecturecap.example/";
    public static final String BUCKET = "lecturecap-uploads";
    public static final String REGION = "us-east-1";
    public static final String PASSWORD = "changeit";
    /** Working folder, relative to the current directory (Maven runs tests in the project dir). */
    public static final Path WORK = Paths.get("target", "stub");
    public static final Path KEYSTORE = WORK.resolve("keystore.p12");
    public static final Path TRUSTSTORE = WORK.resolve("truststore.p12");

    private static final String ALIAS = "lecturecap-stub";
    private static StubServer instance;

    private final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, Path> objects = new ConcurrentHashMap<>();
    private HttpsServer server;
    private Api api;
    private S3 s3;

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("LectureCap stand-in server listening on https:/" + s.server.getAddress()
                + " for " + String.join(", ", readHosts()));
        System.out.println("codes: " + s.api.codes() + "; trust store " + TRUSTSTORE.toAbsolutePath()
                + " (password " + PASSWORD + "); outbox " + s.outboxFile().toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts the server once (per class loader: a second Robolectric sandbox would find the port taken) and returns it. */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        StubServer s = new StubServer();
        try {
            s.listen();
        } catch (Exception e) {
            throw new IllegalStateException("LectureCap stand-in server could not start on port " + port()
                    + " (another one running? not root? no -Djdk.net.hosts.file?): " + e, e);
        }
        return instance = s;
    }

    // ---- what tests in this JVM may check: what the server kept ----

    /** Mails received by api/sendemail, as the text also written to {@link #outboxFile()}. */
    public List<String> outbox() { synchronized (outbox) { return new ArrayList<>(outbox); } }

    public Path outboxFile() { return WORK.resolve("outbox.txt"); }

    /** Registered push tokens (api/registerdevice with isLogin=true, removed on logout) to user ids; also in devices.txt. */
    public Map<String, String> devices() { return new LinkedHashMap<>(devices); }

    /** Objects stored through S3, "bucket/key" to the file holding the bytes (under s3/). */
    public Map<String, Path> uploadedObjects() { return new LinkedHashMap<>(objects); }

    public static int port() { return Integer.getInteger("lecturecap.stub.port", 443); }

    /** Wall-clock ms. Not System.currentTimeMillis(), which Robolectric replaces by its fake clock in classes it loads. */
    static long now() { return java.time.Instant.now().toEpochMilli(); }

    // ---- start-up ----

    private void listen() throws Exception {
        primeTls();
        Files.createDirectories(WORK);
        List<String> hosts = readHosts();
        ensureKeystore(hosts);
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);

        Path data = Paths.get(System.getProperty("lecturecap.stub.data", "stubs/server/data"));
        s3 = new S3(WORK.resolve("s3"), objects);
        api = new Api(data, WORK, s3, outbox, devices);
        InetAddress at; // where the hosts file points the names (each test run may use its own loopback address)
        try { at = InetAddress.getByName("central.lecturecap.example"); } catch (UnknownHostException e) { at = InetAddress.getLoopbackAddress(); }
        server = HttpsServer.create(new InetSocketAddress(at, port()), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lecturecap-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // Started from a daemon thread so that its dispatcher thread, which inherits that, never
        // keeps a test JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /**
     * In a Robolectric test, Conscrypt is the first security provider, and the JDK's TLS (SunJSSE,
     * used by this server and by the app's HttpsURLConnection) then fails on first use: its
     * NamedGroup class initialiser asks Conscrypt for EC parameters of curves Conscrypt rejects. So
     * SunJSSE's classes are initialised here, once per JVM, with the providers ahead of SunEC set
     * aside meanwhile. start() does this; a JVM that only talks to a separately started server
     * calls it before the app's first HTTPS call.
     */
    public static void primeTls() {
        synchronized (Security.class) {
            Provider[] all = Security.getProviders();
            List<Integer> moved = new ArrayList<>();
            for (int k = 0; k < all.length && !all[k].getName().equals("SunEC"); k++)
                if (all[k].getService("AlgorithmParameters", "EC") != null) moved.add(k);
            for (int k : moved) Security.removeProvider(all[k].getName());
            try {
                SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
                c.init(null, new TrustManager[0], null); // leaves the trust store alone
                c.createSSLEngine();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            } finally {
                for (int k : moved) Security.insertProviderAt(all[k], k + 1);
            }
        }
    }

    /** Every name of stubs/hosts (hosts-file format), in order; the certificate must cover them. */
    static List<String> readHosts() throws IOException {
        Path p = Paths.get(System.getProperty("lecturecap.stub.hosts", "stubs/hosts"));
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(p)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int k = 1; k < f.length; k++) if (!names.contains(f[k].toLowerCase())) names.add(f[k].toLowerCase());
        }
        if (names.isEmpty()) throw new IOException("no host names in " + p);
        return names;
    }

    /** Makes (with the JDK's keytool) a self-signed certificate for the names, unless one is there. */
    private static void ensureKeystore(List<String> names) throws Exception {
        if (Files.exists(KEYSTORE) && Files.exists(TRUSTSTORE) && covers(names)) return;
        Files.deleteIfExists(KEYSTORE);
        Files.deleteIfExists(TRUSTSTORE);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=");
        for (String n : names) san.append(san.length() > 4 ? "," : "").append("dns:").append(n);
        Path pem = WORK.resolve("stub-cert.pem");
        run(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + names.get(0) + ", O=LectureCap stand-in server", "-ext", san.toString(),
                "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", ALIAS, "-keystore", KEYSTORE.toString(),
                "-storepass", PASSWORD, "-file", pem.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", ALIAS, "-file", pem.toString(),
                "-keystore", TRUSTSTORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static boolean covers(List<String> names) {
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(in, PASSWORD.toCharArray());
            Collection<List<?>> alts = ((X509Certificate) ks.getCertificate(ALIAS)).getSubjectAlternativeNames();
            List<String> have = new ArrayList<>();
            if (alts != null) for (List<?> a : alts) have.add(String.valueOf(a.get(1)).toLowerCase());
            return have.containsAll(names);
        } catch (Exception e) {
            return false;
        }
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
    }

    // ---- requests ----

    private void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getRawPath();
        try {
            if (host.endsWith(".amazonaws.com")) s3.handle(ex, host);
            else if (path.equalsIgnoreCase("/ResolverService/Service.svc")) api.resolve(ex);
            else if (path.startsWith("/api/")) api.handle(ex);
            else if (path.startsWith("/media/")) api.media(ex);
            else throw new HttpError(404, "no such resource: " + path);
        } catch (HttpError e) {
            reply(ex, e.code, "application/json; charset=utf-8", Json.write(Json.obj("Message", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8", Json.write(Json.obj("Message", String.valueOf(e))));
        } finally {
            if (!Boolean.getBoolean("lecturecap.stub.quiet"))
                System.err.println("[stub] " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + ex.getResponseCode()
                        + (Boolean.getBoolean("lecturecap.stub.debug") ? " " + ex.getRequestHeaders().entrySet() : ""));
            ex.close();
        }
    }

    /** An HTTP error answer; the message goes into the body. */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) { super(message); this.code = code; }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return in.readAllBytes(); }
    }

    static void reply(HttpExchange ex, int code, String type, String body) {
        reply(ex, code, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /** A null body gives "Content-length: 0"; otherwise the length is always sent (never chunked). */
    static void reply(HttpExchange ex, int code, String type, byte[] body) {
        try {
            if (ex.getResponseCode() != -1) return; // already answered
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head && body != null) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, head || body == null || body.length == 0 ? -1 : body.length);
            if (!head && body != null && body.length > 0) ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Query parameters, decoded; the app does not encode its values, which decoding leaves alone. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; }
    }
}
