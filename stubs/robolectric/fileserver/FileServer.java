// Stand-in for the expansion-file server that DownloadUrlQueue.KServerURL and KAlternativeServerURL name: it
// serves a folder over HTTP on 127.0.0.1 (a free port) behind Basic authentication, whatever the method.
// Without "Range" (the probe) a file comes whole with 200; "Range: bytes=N-" gets 206 and the rest of it,
// unless ignoresRange is set, as on a server without range support.
package fileserver;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileServer {
    /** Each request as "<path> <Range header or null>". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean ignoresRange;
    private final HttpServer server;

    public FileServer(final File folder, final String user, final String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange)).setAuthenticator(new BasicAuthenticator("files") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return u.equals(user) && p.equals(password);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(File folder, HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        if (ignoresRange)
            range = null;
        File file = new File(folder, path);
        long length = file.length();
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        try {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (range != null && from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
            } else {
                if (range != null)
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
                try (InputStream in = new FileInputStream(file)) {
                    in.skip(from);
                    in.transferTo(exchange.getResponseBody());
                }
            }
        } catch (IOException e) {
            // the client hung up: the probe reads the status and length only
        } finally {
            exchange.close();
        }
    }
}
