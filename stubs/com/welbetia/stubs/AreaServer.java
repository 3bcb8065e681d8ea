package com.welbetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the area server (not reachable here). It serves a data folder in the shapes the app
 * reads (AppUtils.fetchAreaList, AppUtils.downloadJson, DownloadService.downloadPatch):
 * <pre>
 *   &lt;dir&gt;/&lt;areaId&gt;/area.json   the list fields of the area: id, name, description, metadata,
 *                              version, optionally size (decimal MB) and deprecated
 *   &lt;dir&gt;/&lt;areaId&gt;/&lt;patchId&gt;   every other file is a patch: a tile ZIP named like N46E007,
 *                              entries dem1 or dem3 and peak (formats: com.welbetia.render.PlainRenderer)
 *
 *   GET /api/areas                      the published list: each area.json with "url" (and "size")
 *   GET /api/areas/&lt;id&gt;                 the descriptor: the list entry with "patches":[{"id","url"}]
 *   GET /api/patches/&lt;id&gt;/&lt;patchId&gt;    the patch file; 401 without "Authorization: Device ..."
 * </pre>
 * The app is pointed at it with the system property welbetia.areas.url =
 * http://127.0.0.1:&lt;port&gt;/api/areas. Run: java com.welbetia.stubs.AreaServer &lt;dir&gt; [port]
 */
public class AreaServer {

    public final File dir;
    public final HttpServer server;

    public AreaServer(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of the area list, as the app's setting takes it. */
    public String getListUrl() {
        return base() + "/api/areas";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        byte[] body = null;
        int status = 404;
        try {
            if (path.length == 1 && path[0].equals("areas")) {
                JSONArray list = new JSONArray();
                for (File area : areaDirs()) {
                    list.put(entry(area));
                }
                body = list.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 2 && path[0].equals("areas") && isArea(path[1])) {
                File area = new File(dir, path[1]);
                JSONObject descriptor = entry(area);
                JSONArray patches = new JSONArray();
                for (File patch : patchFiles(area)) {
                    patches.put(new JSONObject().put("id", patch.getName())
                            .put("url", base() + "/api/patches/" + area.getName() + "/" + patch.getName()));
                }
                body = descriptor.put("patches", patches).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 3 && path[0].equals("patches") && isArea(path[1])) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                File patch = new File(new File(dir, path[1]), path[2]);
                if (auth == null || !auth.startsWith("Device ")) {
                    status = 401;
                } else if (Arrays.asList(patchFiles(patch.getParentFile())).contains(patch)) {
                    body = Files.readAllBytes(patch.toPath());
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        if (body != null) {
            status = 200;
            exchange.sendResponseHeaders(200, body.length);
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private boolean isArea(String id) {
        return new File(new File(dir, id), "area.json").isFile() && !id.startsWith(".");
    }

    private File[] areaDirs() {
        File[] dirs = dir.listFiles(f -> isArea(f.getName()));
        if (dirs == null) return new File[0];
        Arrays.sort(dirs);
        return dirs;
    }

    private static File[] patchFiles(File area) {
        File[] files = area.listFiles(f -> f.isFile() && !f.getName().equals("area.json"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** area.json with the descriptor's url and, unless given, the size of its patches in MB. */
    private JSONObject entry(File area) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(area, "area.json").toPath()), StandardCharsets.UTF_8));
        json.put("url", base() + "/api/areas/" + area.getName());
        if (!json.has("size")) {
            long bytes = 0;
            for (File patch : patchFiles(area)) bytes += patch.length();
            json.put("size", bytes / 1e6);
        }
        return json;
    }

    public static void main(String[] args) throws IOException {
        AreaServer server = new AreaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("area server: " + server.getListUrl());
    }
}
