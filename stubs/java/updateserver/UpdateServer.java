/*
 * Stand-in for the app's update server (BuildConfig.FORCE_UPDATE_BASE_URL), which can't be had here:
 * a plain static-file server on 127.0.0.1 over a folder. GET /app/version answers with the folder's
 * app/version file (the latest_version / force_update JSON); a missing file answers 404.
 *
 *     java stubs/java/updateserver/UpdateServer.java stubs/update-server 8080
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {
    private UpdateServer() {}

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
