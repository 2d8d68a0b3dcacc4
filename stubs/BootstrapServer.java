// Stand-in for the daltaTra server, which can't be had here (JDK only). It listens on 127.0.0.1 at the
// given port and answers GET /api/v1/bootstrap with the given JSON file, read anew on each request;
// every other request gets 404.
// Start: java stubs/BootstrapServer.java 8090 stubs/bootstrap.json
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class BootstrapServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (!exchange.getRequestMethod().equals("GET")
                        || !exchange.getRequestURI().getPath().equals("/api/v1/bootstrap")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + file + " at http://127.0.0.1:" + port + "/api/v1/bootstrap");
    }
}
