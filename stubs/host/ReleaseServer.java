// Stand-in for the release server behind https://trip-planner.example/downloads/, which can't be had
// here: an HTTPS server on 127.0.0.1:443 that serves the files of one folder, 404 for what the folder
// lacks. The test JVM maps trip-planner.example to this machine (stubs/hosts) and trusts the key
// that the build makes (target/release-server.p12), so the app reaches it unchanged.
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ReleaseServer {
    private static HttpsServer server;
    private static volatile Path folder;

    /** Serves root from now on; the server starts once a JVM. */
    public static synchronized void serve(Path root) throws Exception {
        folder = root.toAbsolutePath().normalize();
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path base = folder;
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(base) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Publishes a build into root as a release does: its APK and a latest.json describing it. */
    public static void release(Path root, String version, int code, String notes, byte[] apk) throws Exception {
        String build = version + "-" + code;
        String apkPath = "downloads/android/" + build + "/trip-planner-android-" + build + ".apk";
        Files.createDirectories(root.resolve(apkPath).getParent());
        Files.write(root.resolve(apkPath), apk);
        JSONObject manifest = new JSONObject().put("schema_version", 1).put("platform", "Android")
                .put("application_id", "com.zenrero.travel").put("enabled", true)
                .put("version_code", code).put("version", version).put("min_sdk", 26)
                .put("url", "https://trip-planner.example/" + apkPath).put("notes", notes)
                .put("bytes", apk.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
        Files.writeString(root.resolve("downloads/android/latest.json"), manifest.toString());
    }

    private ReleaseServer() {
    }
}
