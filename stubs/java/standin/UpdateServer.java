/*
 * Stand-in for the update server: a static HTTP server for the files the program downloads (version
 * file, device versions lists, firmware, readme). It is a test aid and not part of the program.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the files below a folder for GET and HEAD; a folder answers 200 with no body.
 */
final class UpdateServer {
    private static final Logger log = LoggerFactory.getLogger(UpdateServer.class);

    private UpdateServer() {
    }

    static void start(Path root, InetSocketAddress at) throws IOException {
        HttpServer server = HttpServer.create(at, 0);
        server.createContext("/", ex -> {
            try {
                serve(root, ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        log.info("update server at http://{}:{}/ serving {}", at.getHostString(), at.getPort(), root);
    }

    private static void serve(Path root, HttpExchange ex) throws IOException {
        Path f = root.resolve(URLDecoder.decode(ex.getRequestURI().getPath(), StandardCharsets.UTF_8).substring(1)).normalize();
        byte[] body = f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
        int code = f.startsWith(root) && Files.exists(f) ? 200 : 404;
        log.info("HTTP {} {} -> {}", ex.getRequestMethod(), ex.getRequestURI(), code);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
    }
}
