package com.solleLio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the media servers the app talks to: the web server of the remote tracks and podcast
 * feeds, and a SHOUTcast v1 live stream server with its /7.html status page. Listens on 127.0.0.1 only.
 * Paths: /files/NAME (a file of the folder; in .xml files http://localhost:8765 becomes this server's
 * own base URL), /live (live.wav of the folder, looped at the bitrate while the client stays connected),
 * /7.html (status of /live), /html.mp3 (an HTML page, for error tests), anything else 404.
 * Run: java stubs/com/solleLio/MediaServerStub.java [folder] [port]   (defaults: stubs/media 8765)
 */
public class MediaServerStub {
    public int maxListeners = 32;
    public int bitrate = 128;
    public File liveFile;

    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> clientAddresses = new HashSet<>();

    public MediaServerStub(File folder, int port) {
        this.folder = folder;
        this.port = port;
        liveFile = new File(folder, "live.wav");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                streamLive(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/html.mp3")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && new File(folder, path.substring(7)).isFile()) {
                String name = path.substring(7);
                byte[] bytes = Files.readAllBytes(new File(folder, name).toPath());
                if (name.endsWith(".xml")) {
                    String base = "http://localhost:" + getPort();
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://localhost:8765", base).getBytes(StandardCharsets.UTF_8);
                }
                send(exchange, 200, contentType(name), bytes);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** SHOUTcast v1 7.html: current, status (1 = source present), peak, max, unique, bitrate, title. */
    private synchronized String status() {
        // The title comes from the live file's name, while a SHOUTcast server reports the title of
        // the song now playing.
        String title = liveFile.getName().replaceFirst("\\.[^.]*$", "");
        return "<html><body>" + currentListeners + "," + (liveFile.isFile() ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + clientAddresses.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private void streamLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (!liveFile.isFile() || currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Stream unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clientAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] bytes = Files.readAllBytes(liveFile.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(liveFile.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // The stream goes out with a plain HTTP 200 status line and only Content-Type and
            // icy-br headers, while a SHOUTcast v1 server answers with an ICY 200 OK status line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int offset = 0; ; ) {
                int n = Math.min(chunk, bytes.length - offset);
                // Only raw audio bytes are written: an Icy-MetaData request header is ignored,
                // whereas a SHOUTcast server then interleaves title metadata blocks in the stream.
                out.write(bytes, offset, n);
                out.flush();
                offset = (offset + n) % bytes.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        MediaServerStub stub = new MediaServerStub(new File(args.length > 0 ? args[0] : "stubs/media"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        stub.start();
        System.out.println("MediaServerStub on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
