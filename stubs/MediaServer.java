/*
 * Stand-in for the remote media host that the app's remote tracks point at (http://localhost:8765/...,
 * src/main/res/values/tracks.xml). That host can't be had, so this small server does its work with the
 * files of one folder:
 *   GET /files/NAME  the file DIR/NAME (404 when absent)
 *   GET /list.m3u    an M3U list of DIR's files, each as http://localhost:PORT/files/NAME
 *   GET /stream      a live stream: DIR's .ogg files in a loop, each sent at its own bitrate, while the
 *                    listener reads (at most MAX_LISTENERS at once)
 *   GET /7.html      the stream's SHOUTcast v1 status, CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE, from this
 *                    server's own state
 * Run: java stubs/MediaServer.java DIR [PORT]   (PORT defaults to 8765; e.g. DIR = stubs/media)
 * In a test: MediaServer.start(dir, port) ... stop().
 */
package com.dralerio.lagudangdutreggae;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    static final int MAX_LISTENERS = 32;
    /** Bits per second of a stream file whose length can't be read from its Ogg pages. */
    static final int DEFAULT_BITS_PER_SECOND = 128000;

    private final File dir;
    private final int port;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private int bitrate;
    private String title = "";

    private MediaServer(File dir, int port) throws IOException {
        this.dir = dir;
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/files/", this::file);
        server.createContext("/list.m3u", this::list);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public static MediaServer start(File dir, int port) throws IOException {
        MediaServer media = new MediaServer(dir, port);
        media.server.start();
        return media;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " at http://localhost:" + port + "/");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void list(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : files("")) {
            m3u.append("#EXTINF:-1,").append(baseName(file)).append('\n')
                    .append("http://localhost:").append(port).append("/files/").append(file.getName()).append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueAddresses.size() + ","
                    + bitrate + "," + title;
        }
        send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (files(".ogg").isEmpty()) {
            send(exchange, 404, "text/plain", "Nothing to stream");
            return;
        }
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (List<File> files = files(".ogg"); !files.isEmpty(); files = files(".ogg")) {
                for (File file : files) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    int bitsPerSecond = oggBitsPerSecond(data);
                    synchronized (this) {
                        title = baseName(file);
                        bitrate = (bitsPerSecond + 500) / 1000;
                    }
                    // A quarter of a second at a time, each due when the bytes before it have played.
                    long start = System.currentTimeMillis();
                    for (int sent = 0; sent < data.length; ) {
                        int count = Math.min(data.length - sent, Math.max(1, bitsPerSecond / 32));
                        out.write(data, sent, count);
                        out.flush();
                        sent += count;
                        long wait = start + sent * 8000L / bitsPerSecond - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /** The average bits per second of an Ogg Vorbis file: its size over its last granule position. */
    static int oggBitsPerSecond(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("\u0001vorbis");
        int lastPage = text.lastIndexOf("OggS");
        if (header < 0 || header + 16 > data.length || lastPage < 0 || lastPage + 14 > data.length) {
            return DEFAULT_BITS_PER_SECOND;
        }
        long sampleRate = littleEndian(data, header + 12, 4);
        long samples = littleEndian(data, lastPage + 6, 8);
        if (sampleRate <= 0 || samples <= 0) {
            return DEFAULT_BITS_PER_SECOND;
        }
        return (int) Math.max(1, data.length * 8L * sampleRate / samples);
    }

    private static long littleEndian(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** DIR's files whose names end with the suffix, by name. */
    private List<File> files(String suffix) {
        File[] all = dir.listFiles();
        List<File> files = new ArrayList<>();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && !file.isHidden() && file.getName().endsWith(suffix)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
