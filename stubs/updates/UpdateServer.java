// Stand-in for the app's one server, https://updates.example: the update manifest and package and
// the licence activation, for tests and tries on this machine only. It serves one package file given
// on its command line; the licence endpoint always refuses. Pointed at by settings alone:
// stubs/hosts (updates.example -> 127.0.0.1) and stubs/updates.p12 as key and trust store.
// Start: java stubs/updates/UpdateServer.java <package file> <versionCode> [forced]   (port 443, as root)
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final char[] PASSWORD = "medcheck".toCharArray();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpsServer server;
    /** Package bytes sent, over all requests. */
    public final AtomicLong bytesSent = new AtomicLong();

    /** The sha256 is taken from the file now; the bytes are read at each request. */
    public UpdateServer(File keyStore, File packageFile, int versionCode, boolean forced) throws Exception {
        String sha256 = sha256(packageFile);
        String packagePath = "/medcheck/medcheck-" + versionCode + ".apk";
        String manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode / 10 + "." + versionCode % 10
                + "\",\"downloadUrl\":\"https://updates.example" + packagePath + "\",\"sha256\":\"" + sha256
                + "\",\"forced\":" + forced + "}";
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/medcheck/latest.json", exchange -> send(exchange, manifest));
        server.createContext(packagePath, exchange -> sendPackage(exchange, packageFile));
        server.createContext("/medcheck/license", exchange -> {
            exchange.getRequestBody().readAllBytes();
            send(exchange, "{\"valid\":false,\"message\":\"激活码无效，请核对后重试\"}");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void sendPackage(HttpExchange exchange, File packageFile) throws IOException {
        long length = packageFile.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        long from = matcher != null && matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
        if (from >= length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile file = new RandomAccessFile(packageFile, "r"); OutputStream output = exchange.getResponseBody()) {
            file.seek(from);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = file.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                bytesSent.addAndGet(read);
            }
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", current & 0xff));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/updates/UpdateServer.java <package file> <versionCode> [forced]");
            System.exit(2);
        }
        File keyStore = new File("stubs/updates.p12");
        new UpdateServer(keyStore, new File(args[0]), Integer.parseInt(args[1]), args.length > 2 && Boolean.parseBoolean(args[2]));
        System.out.println("updates.example stand-in on 127.0.0.1:443, serving " + args[0] + " as versionCode " + args[1]);
    }
}
