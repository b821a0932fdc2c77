package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fendetra.remotedesktop.app.JsonCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the remote server https://remote.acme.example (HTTPS JSON API on 443, relay on TCP
 * 8096), which cannot be had here. It starts the API (StandInApi), the update publication
 * (StandInUpdates) and the relay (StandInRelay) in this JVM, all in memory.
 *
 * The program reaches it by JVM properties only: -Djdk.net.hosts.file names a hosts file mapping
 * remote.acme.example (and localhost) to the stand-in's address, and -Djavax.net.ssl.trustStore
 * the trust store holding its self-made certificate. Both are made under target/standin/ by
 * prepareFiles (keytool from java.home).
 *
 * Tests: {@code StandInServer server = StandInServer.start(0, 0);} (random ports on loopback, or
 * 443 and 8096 for code that uses the fixed server URL), {@code server.baseUrl()},
 * {@code server.stop()}. From a shell: stubs/server.sh.
 */
public final class StandInServer {
    public static final String HOST = "remote.acme.example";
    public static final String STORE_PASSWORD = "standin";

    private final File root;
    private final StandInApi api;
    private final StandInUpdates updates;
    private final ExecutorService executor;
    private final HttpsServer https;
    private final StandInRelay relay;

    private StandInServer(String bindAddress, int httpsPort, int relayPort) throws Exception {
        root = projectRoot();
        prepareFiles(bindAddress);
        api = new StandInApi(this);
        updates = new StandInUpdates(updatesFolder(), new File(root, "stubs/update-signing-key.pk8.b64"));
        InetAddress address = InetAddress.getByName(bindAddress);
        relay = new StandInRelay(this, api, new InetSocketAddress(address, relayPort));
        // Without TCP_NODELAY the separate header and body writes wait on delayed ACKs (~40 ms
        // per call). The JDK reads this property once, when it creates its first server.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        try {
            https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
        } catch (Exception ex) {
            relay.stop();
            throw ex;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-https");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        https.start();
        log("Stand-in for https://" + HOST + " on " + bindAddress + ":" + httpsPort() + ", relay on " + bindAddress + ":" + relayPort());
    }

    /** Starts on the loopback address; a port of 0 picks a free one. */
    public static StandInServer start(int httpsPort, int relayPort) throws Exception {
        return start(InetAddress.getLoopbackAddress().getHostAddress(), httpsPort, relayPort);
    }

    public static StandInServer start(String bindAddress, int httpsPort, int relayPort) throws Exception {
        return new StandInServer(bindAddress, httpsPort, relayPort);
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
        relay.stop();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int relayPort() {
        return relay.port();
    }

    /** The URL a RemoteServerClient uses for this stand-in. */
    public String baseUrl() {
        return "https://" + HOST + (httpsPort() == 443 ? "" : ":" + httpsPort());
    }

    /** Builds placed here as fendetra-remote-desktop-VERSION.jar are offered as updates. */
    public File updatesFolder() {
        File folder = new File(standInFolder(), "updates");
        folder.mkdirs();
        return folder;
    }

    /** Closes one side's relay socket, as a network failure would. */
    public void dropRelaySocket(String sessionId, boolean viewer) {
        relay.dropSocket(sessionId, viewer);
    }

    StandInRelay relay() {
        return relay;
    }

    File bannerFile() {
        return new File(root, "stubs/banner.properties");
    }

    void log(String line) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " stand-in: " + line);
    }

    private void exchange(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            File download = "GET".equals(method) && path.startsWith("/updates/") ? updates.file(path.substring(9)) : null;
            if (download != null) {
                log("Serving update " + download.getName());
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                exchange.sendResponseHeaders(200, download.length());
                try (InputStream input = new FileInputStream(download); OutputStream output = exchange.getResponseBody()) {
                    input.transferTo(output);
                }
                return;
            }
            int status = 200;
            Map<String, Object> reply;
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> body;
                try {
                    body = JsonCodec.parse(text);
                } catch (IllegalArgumentException ex) {
                    throw new StandInApi.Failure(400, "Request body is not valid JSON.");
                }
                if ("GET".equals(method) && "/api/v1/update/manifest".equals(path)) {
                    reply = updates.manifest(queryValue(exchange.getRequestURI().getRawQuery(), "currentVersion"),
                            exchange.getRequestHeaders().getFirst("Host"));
                } else {
                    reply = api.handle(method, path, body, exchange.getRequestHeaders().getFirst("X-FENDETRA-REMOTE-ID"),
                            exchange.getRequestHeaders().getFirst("Authorization"));
                }
            } catch (StandInApi.Failure failure) {
                status = failure.status;
                reply = StandInApi.ok();
                reply.put("ok", false);
                reply.put("message", failure.getMessage());
                log(method + " " + path + " refused " + status + ": " + failure.getMessage());
            }
            byte[] bytes = JsonCodec.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (Exception ex) {
            log("Request failed: " + ex);
        } finally {
            exchange.close();
        }
    }

    private static String queryValue(String query, String name) throws Exception {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    private SSLContext serverContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(standInFolder(), "server.p12"))) {
            keyStore.load(input, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The project folder: the system property standin.root, else the working directory. */
    static File projectRoot() {
        return new File(System.getProperty("standin.root", System.getProperty("user.dir"))).getAbsoluteFile();
    }

    /** target/standin under the project folder. */
    public static File standInFolder() {
        return new File(projectRoot(), "target/standin");
    }

    /**
     * Makes, when missing, the server's PKCS12 key store (server.p12, SAN remote.acme.example and
     * localhost) and the program's trust store (truststore.p12), both with password "standin",
     * and writes hosts-ADDRESS mapping remote.acme.example and localhost to address.
     */
    public static synchronized void prepareFiles(String address) throws Exception {
        File folder = standInFolder();
        folder.mkdirs();
        File keyStore = new File(folder, "server.p12");
        File trustStore = new File(folder, "truststore.p12");
        if (!keyStore.isFile() || !trustStore.isFile()) {
            File certificate = new File(folder, "server.cer");
            keyStore.delete();
            trustStore.delete();
            certificate.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:localhost",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
                    "-file", certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        File hosts = new File(folder, "hosts-" + address);
        String content = address + " " + HOST + " localhost\n";
        if (!hosts.isFile() || !content.equals(new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8))) {
            File temporary = File.createTempFile("hosts", ".tmp", folder);
            Files.write(temporary.toPath(), content.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), hosts.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void keytool(String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool " + arguments[0] + " failed: " + output);
    }

    /**
     * --prepare only makes the files. Otherwise starts in the foreground on --address (default:
     * the environment variable STANDIN_ADDRESS, else 127.0.0.1), --https-port (443) and
     * --relay-port (8096).
     */
    public static void main(String[] args) throws Exception {
        String address = System.getenv("STANDIN_ADDRESS") == null || System.getenv("STANDIN_ADDRESS").trim().isEmpty()
                ? "127.0.0.1" : System.getenv("STANDIN_ADDRESS").trim();
        int httpsPort = 443;
        int relayPort = 8096;
        boolean prepareOnly = false;
        for (String arg : args) {
            if (arg.startsWith("--address=")) address = arg.substring(10);
            else if (arg.startsWith("--https-port=")) httpsPort = Integer.parseInt(arg.substring(13));
            else if (arg.startsWith("--relay-port=")) relayPort = Integer.parseInt(arg.substring(13));
            else if (arg.equals("--prepare")) prepareOnly = true;
            else throw new IllegalArgumentException("Unknown argument " + arg);
        }
        if (prepareOnly) {
            prepareFiles(address);
            return;
        }
        StandInServer server = start(address, httpsPort, relayPort);
        server.log("Updates folder: " + server.updatesFolder() + "; banner: " + server.bannerFile());
        new CountDownLatch(1).await();
    }
}
