package com.welbetia.render;

import app.dem.DemProvider;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native renderer libwelbetia_render (RenderModule.mobilebundle), used when that
 * library is absent, and by the render server stand-in (RenderServer). It draws the bundle from the
 * four tiles around the position (the 2x2 degree block PanoramaLoader verifies) as an
 * equirectangular panorama of width x height pixels: column 0 is north, bearings grow clockwise,
 * row height/2 is the horizon.
 * - skyline: per column, the row of the highest elevation angle of the terrain along that bearing.
 * - peaks: the peaks of the tiles not hidden by nearer terrain, at their bearing and elevation
 *   angle, with their height and distance in metres.
 * Tile data, as DemProvider hands it: the DEM is n x n big-endian int16 heights in metres, rows
 * from north to south, the edges shared with the next tile (SRTM .hgt: n = 3601 for dem1, 1201 for
 * dem3, -32768 for no data); the peaks patch is UTF-8 text with one JSON object a line (the
 * landing screen's map check parses its first line as one),
 * {"id", "name", "latitude", "longitude", "height"}, with an optional "name_<language>".
 * samplesPerDegree (the dataset's, 3600 or 1200) follows from each tile's own size; viewOffset is
 * taken as the eye height above the ground in metres; flagHeight is not used.
 */
public class PlainRenderer {

    public static final double EARTH_RADIUS = 6371000;

    public static final double METERS_PER_DEGREE = Math.toRadians(1) * EARTH_RADIUS;

    public final int south, west;
    public final ShortBuffer[][] tiles = new ShortBuffer[2][2];
    public final int[][] sizes = new int[2][2];
    public final double latitude, longitude, eye, step;

    public PlainRenderer(float latitude, float longitude, DemProvider provider, float viewOffset) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.south = (int) Math.floor(latitude - 0.5f);
        this.west = (int) Math.floor(longitude - 0.5f);
        int samples = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                byte[] dem = provider.getDemPatch(west + j, south + i);
                int n = dem == null ? 0 : (int) Math.round(Math.sqrt(dem.length / 2.0));
                if (n > 1 && n * n * 2 == dem.length) {
                    tiles[i][j] = ByteBuffer.wrap(dem).asShortBuffer();
                    sizes[i][j] = n;
                    samples = Math.max(samples, n - 1);
                }
            }
        }
        // one step per DEM sample
        this.step = samples > 0 ? METERS_PER_DEGREE / samples : METERS_PER_DEGREE;
        double ground = elevation(latitude, longitude);
        this.eye = (Double.isNaN(ground) ? 0 : ground) + viewOffset;
    }

    /**
     * The nearest DEM sample, or NaN outside the tiles or where they have no data.
     */
    public double elevation(double lat, double lon) {
        int i = (int) Math.floor(lat) - south;
        int j = (int) Math.floor(lon) - west;
        if (i < 0 || i > 1 || j < 0 || j > 1 || tiles[i][j] == null) {
            return Double.NaN;
        }
        int n = sizes[i][j];
        int row = (int) Math.round((Math.floor(lat) + 1 - lat) * (n - 1));
        int col = (int) Math.round((lon - Math.floor(lon)) * (n - 1));
        short h = tiles[i][j].get(row * n + col);
        return h == Short.MIN_VALUE ? Double.NaN : h;
    }

    /**
     * Elevation angle in radians of a point of height h at distance d, with the earth's curvature.
     */
    public double angle(double h, double d) {
        return Math.atan2(h - d * d / (2 * EARTH_RADIUS) - eye, d);
    }

    /**
     * The highest elevation angle of the terrain along a bearing (radians), up to maxDistance
     * metres or the edge of the tiles; -infinity where there is no terrain.
     */
    public double horizon(double bearing, double maxDistance) {
        double north = Math.cos(bearing) / METERS_PER_DEGREE;
        double east = Math.sin(bearing) / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
        double max = Double.NEGATIVE_INFINITY;
        for (double d = step; d < maxDistance; d += step) {
            double lat = latitude + d * north;
            double lon = longitude + d * east;
            if (lat < south || lat > south + 2 || lon < west || lon > west + 2) {
                break;
            }
            double h = elevation(lat, lon);
            if (!Double.isNaN(h)) {
                max = Math.max(max, angle(h, d));
            }
        }
        return max;
    }

    public static String mobilebundle(float latitude, float longitude, short samplesPerDegree, DemProvider provider,
                                      short width, short height, float viewOffset,
                                      short flagHeight, String language) throws JSONException {
        PlainRenderer renderer = new PlainRenderer(latitude, longitude, provider, viewOffset);
        double pixelsPerDegree = width / 360.0;

        JSONArray skyline = new JSONArray();
        for (int x = 0; x < width; x++) {
            double top = renderer.horizon(2 * Math.PI * x / width, Double.MAX_VALUE);
            skyline.put(renderer.row(top == Double.NEGATIVE_INFINITY ? 0 : top, pixelsPerDegree, height));
        }

        JSONArray peaks = new JSONArray();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                byte[] patch = provider.getPeaksPatch(renderer.west + j, renderer.south + i);
                if (patch == null || patch.length == 0) {
                    continue;
                }
                for (String line : new String(patch, StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    JSONObject peak = new JSONObject(line);
                    double north = (peak.getDouble("latitude") - latitude) * METERS_PER_DEGREE;
                    double east = (peak.getDouble("longitude") - longitude) * METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
                    double distance = Math.hypot(north, east);
                    if (distance < renderer.step) {
                        continue;
                    }
                    double bearing = Math.atan2(east, north);
                    if (bearing < 0) {
                        bearing += 2 * Math.PI;
                    }
                    double elevationAngle = renderer.angle(peak.getDouble("height"), distance);
                    // hidden when the terrain in front rises more than a pixel above the peak
                    if (renderer.horizon(bearing, distance - renderer.step) > elevationAngle + Math.toRadians(1 / pixelsPerDegree)) {
                        continue;
                    }
                    JSONObject out = new JSONObject();
                    out.put("id", peak.getString("id"));
                    out.put("name", peak.optString("name_" + language, peak.getString("name")));
                    out.put("x", (int) Math.round(bearing / (2 * Math.PI) * width) % width);
                    out.put("y", renderer.row(elevationAngle, pixelsPerDegree, height));
                    out.put("height", (int) Math.round(peak.getDouble("height")));
                    out.put("distance", (int) Math.round(distance));
                    peaks.put(out);
                }
            }
        }

        JSONObject bundle = new JSONObject();
        bundle.put("width", width);
        bundle.put("height", height);
        bundle.put("skyline", skyline);
        bundle.put("peaks", peaks);
        return bundle.toString();
    }

    public int row(double elevationAngle, double pixelsPerDegree, int height) {
        int row = (int) Math.round(height / 2.0 - Math.toDegrees(elevationAngle) * pixelsPerDegree);
        return Math.max(0, Math.min(height - 1, row));
    }
}
