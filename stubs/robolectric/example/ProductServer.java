// Stand-in for the publisher's server behind https://product.example/ (remote config check.php, market.php reports,
// promotion images): serves over HTTPS on 127.0.0.1:443 what a test puts under a path, answers 404 otherwise, and
// keeps every request it gets. The run's hosts file points product.example at 127.0.0.1; its key and certificate for
// product.example are the build's keystore, which the test JVM also trusts (javax.net.ssl.* in pom.xml).
package example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class ProductServer implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpsServer server;

	public ProductServer() throws IOException, GeneralSecurityException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public void put(String path, byte[] body) {
		files.put(path, body);
	}

	public void put(String path, String body) {
		put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
