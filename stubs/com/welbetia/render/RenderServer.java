package com.welbetia.render;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.dem.DemProvider;
import app.model.geo.GeoCoordinate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the render server that PanoramaLoader.requestBundle calls: answers
 * GET /api/mobilebundle and /api/mobilebundlebeta?latitude=&longitude=&width=&view_offset=&flag_height=
 * (language from the Accept-Language header) with the bundle JSON of PlainRenderer, width x width/2
 * pixels. It reads the tiles from a folder: one ZIP per tile, named as on the device (N46E007),
 * with the entry dem1 or dem3 and the entry peak (formats: PlainRenderer).
 * Run: java com.welbetia.render.RenderServer <folder> [port], then point the app at it with the
 * system property welbetia.render.server=http://127.0.0.1:<port>.
 */
public class RenderServer implements HttpHandler, DemProvider {

    public final File folder;

    public RenderServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RenderServer handler = new RenderServer(folder);
        server.createContext("/api/mobilebundle", handler);
        server.createContext("/api/mobilebundlebeta", handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("render server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String language = exchange.getRequestHeaders().getFirst("Accept-Language");
            if (language != null && language.length() >= 2) {
                language = language.substring(0, 2);
            }
            int width = Integer.parseInt(query.get("width"));
            body = PlainRenderer.mobilebundle(
                    Float.parseFloat(query.get("latitude")), Float.parseFloat(query.get("longitude")), (short) 0, this,
                    (short) width, (short) (width / 2), Float.parseFloat(query.get("view_offset")),
                    Short.parseShort(query.get("flag_height")), language);
        } catch (Exception e) {
            status = e instanceof NumberFormatException || e instanceof NullPointerException ? 400 : 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public byte[] getDemPatch(int lon, int lat) {
        byte[] dem = read(lon, lat, "dem1");
        return dem != null ? dem : read(lon, lat, "dem3");
    }

    public byte[] getPeaksPatch(int lon, int lat) {
        return read(lon, lat, "peak");
    }

    /**
     * One entry of a tile, or null when the tile or the entry is missing.
     */
    public byte[] read(int lon, int lat, String name) {
        File tile = new File(folder, new GeoCoordinate(lon, lat).toString());
        if (!tile.isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(tile)) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
