// Stand-in for a streaming server: a small static file server on 127.0.0.1 that serves one
// folder (the sample media) over HTTP, with byte ranges, and 404 for what it does not hold.
// The README starts it through main; the tests start it in-process on a free port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StaticFileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final Path root;
    private final HttpServer server;

    public StaticFileServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int start = 0;
        int end = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // Only the forms bytes=N- and bytes=N-M count as a range here; a suffix range such as
        // bytes=-500 or a list of ranges is ignored and the whole file goes out with 200, while
        // common range-aware HTTP servers answer a suffix range with 206.
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(matcher.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, end - start + 1);
        }
    }

    /** Arguments: port, folder. */
    public static void main(String[] args) throws IOException {
        StaticFileServer server = new StaticFileServer(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + " at " + server.url(""));
    }
}
