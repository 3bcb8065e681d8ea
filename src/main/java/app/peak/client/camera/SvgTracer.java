/*
 * Turns an indexed image into an SVG string in three stages per palette layer: traceLayer walks
 * the edges between the layer and other pixels into closed loops of grid corners, corners keeps
 * only the turns of each loop, and simplify drops turns within tolerance of the line between their
 * neighbours. toSvgString drives the stages, skips short loops and transparent layers, and writes
 * each remaining layer as one filled path.
 */
package app.peak.client.camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Traces the outlines of each palette layer of an indexed image into SVG paths. The image is
 * already indexed, so no colour quantization is done: every palette entry becomes one path whose
 * closed loops follow the pixel edges of that layer, simplified to straight lines.
 */
public class SvgTracer {

    /**
     * Indexed pixels: array[row][column] holds a palette index, -1 on the one pixel border around
     * the image. palette[i] is {r, g, b, a}, each stored as value - 128.
     */
    public static class PaletteImage {
        public final int[][] array;
        public final byte[][] palette;

        public PaletteImage(int[][] array, byte[][] palette) {
            this.array = array;
            this.palette = palette;
        }
    }

    // directions of the unit edges: right, down, left, up
    private static final int[] DX = {1, 0, -1, 0};
    /**
     * Indexed by direction 0-3; dir + 1 is a clockwise turn on screen because y grows downward.
     */
    private static final int[] DY = {0, 1, 0, -1};

    /**
     * Options: "pathomit" drops loops with fewer edges than this; "ltres" and "qtres" are the line
     * and curve error thresholds in pixels. Only straight lines are fitted, within the smaller of
     * the two. The document is the image size without its border.
     */
    public static String toSvgString(PaletteImage image, HashMap<String, Float> options) {
        int height = image.array.length - 2;
        int width = image.array[0].length - 2;
        float pathOmit = option(options, "pathomit", 8f);
        float tolerance = Math.min(option(options, "ltres", 1f), option(options, "qtres", 1f));

        StringBuilder svg = new StringBuilder();
        svg.append("<svg width=\"").append(width).append("\" height=\"").append(height)
                .append("\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\">");
        for (int layer = 0; layer < image.palette.length; layer++) {
            byte[] color = image.palette[layer];
            // a fully transparent layer draws nothing
            if (color[3] == -128) {
                continue;
            }
            StringBuilder d = new StringBuilder();
            for (List<int[]> loop : traceLayer(image.array, layer)) {
                // A loop's size is its number of unit edges: a lone pixel gives 4, so the default
                // pathomit of 8 drops it.
                if (loop.size() < pathOmit) {
                    continue;
                }
                List<int[]> points = simplify(corners(loop), tolerance);
                for (int i = 0; i < points.size(); i++) {
                    // grid corners sit one pixel right and down of the image because of the border
                    d.append(i == 0 ? "M " : " L ").append(points.get(i)[0] - 1).append(' ').append(points.get(i)[1] - 1);
                }
                // With fill-rule evenodd, the loop around a hole inside a layer leaves that hole
                // unfilled.
                d.append(" Z ");
            }
            if (d.length() == 0) {
                continue;
            }
            // Palette bytes hold value - 128, so adding 128 restores 0-255; alpha byte 127 gives
            // opacity 255 / 255 = 1.0.
            String rgb = "rgb(" + (color[0] + 128) + "," + (color[1] + 128) + "," + (color[2] + 128) + ")";
            svg.append("<path fill=\"").append(rgb).append("\" stroke=\"").append(rgb)
                    .append("\" stroke-width=\"1\" fill-rule=\"evenodd\" opacity=\"")
                    .append((color[3] + 128) / 255f).append("\" d=\"").append(d.toString().trim()).append("\"/>");
        }
        svg.append("</svg>");
        return svg.toString();
    }

    private static float option(HashMap<String, Float> options, String key, float fallback) {
        Float value = options == null ? null : options.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Closed loops of unit edges between the pixels of the layer and the others, each a list of
     * grid corners {x, y}. The layer lies on the right of every edge.
     */
    static List<List<int[]>> traceLayer(int[][] array, int layer) {
        int rows = array.length;
        int cols = array[0].length;
        // Corners form a (rows + 1) x (cols + 1) grid, and corner (x, y) sits at index y * stride
        // + x.
        int stride = cols + 1;
        // bit d set: an edge leaves this corner in direction d
        byte[] out = new byte[(rows + 1) * stride];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (array[y][x] != layer) {
                    continue;
                }
                // Each side facing another value or the image edge gets one edge, going clockwise
                // around the pixel: the top rightwards from its left corner, the right downwards,
                // the bottom leftwards, the left upwards.
                if (y == 0 || array[y - 1][x] != layer) out[y * stride + x] |= 1;
                if (x == cols - 1 || array[y][x + 1] != layer) out[y * stride + x + 1] |= 2;
                if (y == rows - 1 || array[y + 1][x] != layer) out[(y + 1) * stride + x + 1] |= 4;
                if (x == 0 || array[y][x - 1] != layer) out[(y + 1) * stride + x] |= 8;
            }
        }
        List<List<int[]>> loops = new ArrayList<>();
        for (int start = 0; start < out.length; start++) {
            // Each walk clears the bits it uses, so a corner with several edges starts loops until
            // its byte is zero and every edge ends up in exactly one loop.
            while (out[start] != 0) {
                List<int[]> loop = new ArrayList<>();
                int v = start;
                // The lowest set bit picks the first direction; only the low four bits are ever
                // set, so promoting the byte to int keeps them.
                int dir = Integer.numberOfTrailingZeros(out[start]);
                do {
                    // The corner is recorded before the step, so a loop lists each corner once
                    // without repeating its start: a lone pixel at (x, y) gives (x, y), (x+1, y),
                    // (x+1, y+1), (x, y+1).
                    loop.add(new int[]{v % stride, v / stride});
                    out[v] &= ~(1 << dir);
                    v += DX[dir] + DY[dir] * stride;
                    // where two loops touch at a corner, keep turning right so each stays closed
                    int next = -1;
                    for (int turn : new int[]{1, 0, 3}) {
                        int candidate = (dir + turn) % 4;
                        if ((out[v] & (1 << candidate)) != 0) {
                            next = candidate;
                            break;
                        }
                    }
                    // -1 ends the walk; every corner has as many edges leaving as arriving, so no
                    // edge is left only once the walk is back at its start.
                    dir = next;
                } while (dir >= 0);
                loops.add(loop);
            }
        }
        return loops;
    }

    /**
     * The corners of a loop where its direction changes.
     */
    static List<int[]> corners(List<int[]> loop) {
        List<int[]> result = new ArrayList<>();
        int n = loop.size();
        for (int i = 0; i < n; i++) {
            int[] prev = loop.get((i + n - 1) % n);
            int[] point = loop.get(i);
            int[] next = loop.get((i + 1) % n);
            // A point stays when its incoming and outgoing steps differ, wrapping around the
            // closed loop; the six corners around a 2x1 block reduce to its four.
            if ((point[0] - prev[0]) != (next[0] - point[0]) || (point[1] - prev[1]) != (next[1] - point[1])) {
                result.add(point);
            }
        }
        return result;
    }

    /**
     * Douglas-Peucker on a closed polygon: keeps the points that lie farther than tolerance from
     * the straight line through their kept neighbours.
     */
    static List<int[]> simplify(List<int[]> points, float tolerance) {
        int n = points.size();
        // Three or fewer points, or a tolerance of 0 or less, return the same list unchanged.
        if (n < 4 || tolerance <= 0) {
            return points;
        }
        // split the loop at its first point and the point farthest from it
        int far = 0;
        // Squares are compared as long so they cannot overflow; on a tie the first farthest point
        // wins, because the test is strict.
        long best = -1;
        for (int i = 1; i < n; i++) {
            long dx = points.get(i)[0] - points.get(0)[0];
            long dy = points.get(i)[1] - points.get(0)[1];
            if (dx * dx + dy * dy > best) {
                best = dx * dx + dy * dy;
                far = i;
            }
        }
        // Index n stands for point 0 again, so the second half closes the loop: mark reads it
        // through % n and the copy loop below never emits it.
        boolean[] keep = new boolean[n + 1];
        keep[0] = keep[far] = keep[n] = true;
        mark(points, 0, far, tolerance, keep);
        mark(points, far, n, tolerance, keep);
        List<int[]> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    private static void mark(List<int[]> points, int from, int to, float tolerance, boolean[] keep) {
        if (to - from < 2) {
            return;
        }
        int n = points.size();
        int[] a = points.get(from % n);
        int[] b = points.get(to % n);
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        int index = -1;
        // Starting max at tolerance keeps only points strictly farther: from (0, 0) to (4, 0), the
        // point (2, 1) lies at |4 * (0 - 1)| / 4 = 1 and is dropped at tolerance 1.
        double max = tolerance;
        for (int i = from + 1; i < to; i++) {
            int[] p = points.get(i % n);
            // When both ends coincide there is no line, so the plain distance to that point is
            // used.
            double distance = length == 0 ? Math.hypot(p[0] - a[0], p[1] - a[1])
                    : Math.abs((b[0] - a[0]) * (a[1] - p[1]) - (a[0] - p[0]) * (b[1] - a[1])) / length;
            if (distance > max) {
                max = distance;
                index = i;
            }
        }
        if (index >= 0) {
            keep[index] = true;
            mark(points, from, index, tolerance, keep);
            mark(points, index, to, tolerance, keep);
        }
    }
}
