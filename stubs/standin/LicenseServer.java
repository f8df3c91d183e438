// Stand-in for the licence server: an HTTPS server on this machine, reached at the code's own
// licence URL through the JVM's hosts file and trust store (see the pom). It takes the POST and
// always refuses: HTTP 200 with shouldPlay false and an errorCode. It decodes nothing and grants
// nothing. Its certificate, for licenses.example, is self-signed (licenses.p12).
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private volatile String answer;
    /** The body of the last request, as it arrived. */
    public volatile String lastRequest;

    public LicenseServer(int port) throws Exception {
        refuse(0, false, -1);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LicenseServer.class.getResourceAsStream("licenses.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/licensecheck", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                lastRequest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Sets the refusal that the next answers carry: its error code (never -1, which the engine
     * takes as success), and whether it asks for a watermark and a duration limit (none when
     * negative).
     */
    public void refuse(int errorCode, boolean watermark, int durationLimitSeconds) {
        if (errorCode == -1) {
            throw new IllegalArgumentException("-1 would be taken as success");
        }
        answer = "{\"shouldPlay\":\"false\",\"errorCode\":\"" + errorCode + "\""
                + (watermark ? ",\"watermark\":\"true\"" : "")
                + (durationLimitSeconds >= 0 ? ",\"durationLimit\":" + durationLimitSeconds : "") + "}";
    }

    public void stop() {
        server.stop(0);
    }
}
