/*
 * Each call to start builds a new server. Any path that resolves outside the files folder, or to
 * something that is not a regular file, gets a 404. The server's threads are daemons.
 */
package com.jalbeza.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the audio host that the app's chapter audio URLs name: a file server on 127.0.0.1
 * over the sample chapter files in stubs/audio-host/files (placeholder bytes, not real audio). It
 * sends each file in small timed pieces, as a slow network would, so that a download can be
 * cancelled while it runs. The app's preference audio_host points
 * at the address that start returns.
 */
public class AudioHost {
    static final int PIECE = 4096;
    static final int PIECE_DELAY_MS = 25;

    /** Serves the files on the given port (0: any free one) and returns the host's address. */
    public static String start(int port) throws IOException {
        Path root = Paths.get("stubs", "audio-host", "files").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += PIECE) {
                    out.write(body, i, Math.min(PIECE, body.length - i));
                    out.flush();
                    Thread.sleep(PIECE_DELAY_MS);
                }
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
