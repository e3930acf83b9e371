/*
 * Stand-in for a SHOUTCAST v1 server, for running and testing the app here (none can be had).
 * On loopback only it streams the first file of its folder to each client of "/" (plain HTTP
 * audio, the file sent again and again at the bitrate until the client goes), answers the status
 * page "/7.html" from its own state, and serves the folder's files at "/files/<name>" (GET, HEAD).
 * Start: java -cp target/classes stubs.shoutcast.ShoutcastServer [port=8000] [folder=stubs/files]
 */
package stubs.shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    /**
     * settings: the song title (null: the streamed file's name), bitrate in kbit/s (also the
     * pace of the stream) and the most listeners allowed, as the status page reports them.
     */
    public volatile String title;
    public volatile int bitrate = 64;
    public volatile int maxListeners = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final File streamFile;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    /**
     * starts at once on 127.0.0.1; port 0 takes a free one (see getPort()).
     */
    public ShoutcastServer(final int port, final File folder) throws IOException {
        this.folder = folder;
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("no file to stream in " + folder);
        }
        Arrays.sort(files);
        streamFile = files[0];
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        // SHOUTCAST v1 has no such route; this file service is an addition of the stub.
        server.createContext("/files/", this::file);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * closes every connection, streams included.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String songTitle() {
        return title != null ? title : streamFile.getName().replaceFirst("\\.[^.]*$", "");
    }

    private static String contentType(final String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "audio/mpeg";
    }

    private static void notFound(final HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private void stream(final HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            notFound(exchange);
            return;
        }
        byte[] data = Files.readAllBytes(streamFile.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile.getName()));
            // A real SHOUTCAST server puts the station's name in icy-name, but here it carries the
            // song title. An Icy-MetaData request is ignored, so no metadata blocks are mixed into
            // the stream.
            exchange.getResponseHeaders().set("icy-name", songTitle());
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Length 0 makes HttpServer send a chunked HTTP/1.1 reply, whereas a SHOUTCAST v1
            // server answers a stream request with an "ICY 200 OK" status line and no chunking.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; ; ) {
                // a tenth of a second of audio at the bitrate, then a tenth of a second's pause
                int n = Math.min(Math.max(1, bitrate * 1000 / 80), data.length - offset);
                out.write(data, offset, n);
                out.flush();
                offset = (offset + n) % data.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(final HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The second field, stream status, is always 1 here; a real server gives 0 while no
            // source is connected.
            body = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listenerAddresses.size() + "," + bitrate + "," + songTitle();
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    private void file(final HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.indexOf('/') >= 0 || !file.isFile()) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // the server sends no length of its own for HEAD
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        }
        exchange.close();
    }

    public static void main(final String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        ShoutcastServer server = new ShoutcastServer(port, folder);
        System.out.println("SHOUTCAST stand-in on http://localhost:" + server.getPort() + "/ streaming "
                + server.streamFile.getName() + ", files of " + folder + " under /files/");
    }
}
