/*
 * Traces a mask into vector shapes and renders them back into a bitmap, all inside run. The mask
 * is doubled horizontally, closed with dilate then erode, and turned into a bordered grid of 1 for
 * pure-white pixels and 0 otherwise. SvgTracer makes that grid into an SVG string. The SVG is
 * rendered in four slices, nearly opaque pixels are cleared, and the slices are joined into srcMat
 * and resultBitmap before callback.onReady is called. srcMat is overwritten in place, and working
 * and done report progress.
 */
package app.peaks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import app.camera.PeakOverlayView;
import app.peak.client.camera.SvgTracer;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SvgTraceTask implements Runnable {

    public final PeakOverlayView.Callback callback;

    /**
     * run sets working at the start. working is cleared on success and on an SVG failure, and done
     * is set only on success.
     */
    public boolean working = false;
    public boolean done = false;
    public List<Mat> layers;
    public Bitmap resultBitmap;
    public Mat srcMat;
    public Mat dstMat;

    public SvgTraceTask(Mat src, Mat dst, PeakOverlayView.Callback cb) {
        srcMat = src;
        dstMat = dst;

        callback = cb;
    }

    @Override
    public void run() {

        done = false;
        working = true;

        // append a copy of the image so shapes continue across the seam
        Core.hconcat(Arrays.asList(srcMat, srcMat.submat(0, srcMat.height(), 0, srcMat.width())), srcMat);

        // A 5×5 ellipse anchored at its centre. Dilating and then eroding closes small dark gaps
        // before the trace.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE,new Size(1 + 4, 1 + 4),new Point(2,2));
        Imgproc.dilate(srcMat, srcMat, kernel);
        Imgproc.erode(srcMat, srcMat, kernel);

        Mat imgGray = srcMat;
                int gray;
            int rws = imgGray.rows();
            int cls = imgGray.cols();
            // pixel grid with a one pixel border marked as -1, white pixels as 1
            int[][] mat = new int[rws + 2][cls + 2];
            // One byte is read per pixel, so srcMat has to be 8-bit single-channel.
            byte[] imageData = new byte[(int) (imgGray.total())];
            imgGray.get(0, 0, imageData);
            // Walks column by column; the grid is indexed [row][column]. Only
            // pixels of exactly 255 count as white.
            for (int col = 0; col < cls + 2; col++) {
                for (int row = 0; row < rws + 2; row++) {
                    if (row == 0 || row == rws + 1 || col == 0 || col == (cls + 1)) {
                        mat[row][col] = -1;
                    } else {
                        // The grid is offset by one for its border. Cell (row, col) reads pixel
                        // (row − 1, col − 1).
                        gray = imageData[col - 1 + (row - 1) * cls] & 0xFF;
                        if (gray == 255) {
                            mat[row][col] = 1;
                        } else {
                            mat[row][col] = 0;
                        }
                    }
                }
            }
        byte[] skyblue = {127, 55, -51, 110};
        byte[] beige = {-128, -128, -128, -128};
        byte[][] palette = new byte[2][];
        palette[0] = beige;
        palette[1] = skyblue;

        SvgTracer.PaletteImage image = new SvgTracer.PaletteImage(mat, palette);
        SVG svg = null;
        try {
            String svgstr = SvgTracer.toSvgString(image, new HashMap<String, Float>() {{
                put("pathomit", 32.0f);
                put("ltres", 2.0f);
                put("qtres", 2.0f);
            }});
            svg = SVG.getFromString(svgstr);
        } catch (Exception e) {
            // Without an SVG nothing can be rendered below: the failure is reported and the
            // task is free for the next trace.
            e.printStackTrace();
            working = false;
            return;
        }

        // Each slice is a quarter of the document width. For the 2000-wide doubled mask, each of
        // the four slices is 500 wide.
        float width = svg.getDocumentWidth() / 4f;
        float height = svg.getDocumentHeight();
        try
        {
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
        }
        catch (SVGParseException e)
        {
            // If the resize fails the message is discarded, and rendering goes on with the SVG's
            // own sizing.
            e.getMessage();
        }

        // render the trace in four slices, each a quarter of the image width
        int widthExpected = srcMat.width() / 4;
        // Keeps the slice's aspect ratio. A 500-wide slice from a document 300 high gives 500 /
        // 500 × 300 = 300.
        int heightExpected = Math.round(widthExpected / width * height);

        layers = new ArrayList<>();
        for(int i = 0; i < 4; i++)
        {
            // Moves the view box across by one slice width each pass, so slice i shows document x
            // from i·width to (i+1)·width.
            svg.setDocumentViewBox(i * width, 0, width, height);

            Bitmap bmp = Bitmap.createBitmap(widthExpected, heightExpected, Bitmap.Config.ARGB_8888);
            Canvas result = new Canvas(bmp);
            // Each slice starts fully transparent, so only the traced shapes carry colour.
            result.drawColor(0, PorterDuff.Mode.CLEAR);
            svg.renderToCanvas(result);
            Mat piece = new Mat();
            Utils.bitmapToMat(bmp, piece, false);
            layers.add(piece);
        }

        // clear every pixel whose alpha is above 240
        for(Mat piece : layers)
        {
            int rw = piece.rows();
            int cl = piece.cols();
            int ch = piece.channels();

            // get all of the pixel data from the mat
            byte[] pixelBuffer = new byte[rw * cl * ch];
            piece.get(0, 0, pixelBuffer);

            for(int i = 0; i < rw; i++) {
                for(int j = 0; j < cl; j++) {
                    int offset = (i * cl + j) * ch;
                    // bitmapToMat yields four channels, with alpha last.
                    int alpha = pixelBuffer[offset + 3] & 0xFF;
                    if(alpha > 240) {
                        pixelBuffer[offset] = 0;
                        pixelBuffer[offset + 1] = 0;
                        pixelBuffer[offset + 2] = 0;
                        pixelBuffer[offset + 3] = 0;
                    }
                }
            }

            // now write back to the mat
            piece.put(0, 0, pixelBuffer);
        }

        // Joining the four slices gives a width of four times widthExpected, and resultBitmap is
        // sized from that.
        Core.hconcat(layers, srcMat);
        resultBitmap = Bitmap.createBitmap(srcMat.width(), srcMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(srcMat, resultBitmap);
        // The flags are set before the callback, so onReady already sees done as true.
        working = false;
        done = true;
        callback.onReady();
    }
}
