package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for OpenCV's Android Utils, whose natives exist only on Android: copies the pixels between an
 * ARGB_8888 Bitmap and an RGBA Mat in Java. Being first on the class path, it takes the place of the served copy.
 */
public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /** Fills mat (made CV_8UC4, the bitmap's size) with the bitmap's RGBA pixels. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        // Any bitmap config is read through getPixels, where OpenCV accepts only ARGB_8888 and
        // RGB_565.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels returns unpremultiplied colours; without unPremultiplyAlpha the Mat keeps them premultiplied
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            if (!unPremultiplyAlpha && a != 255) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            data[4 * i] = (byte) r;
            data[4 * i + 1] = (byte) g;
            data[4 * i + 2] = (byte) b;
            data[4 * i + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /**
     * Writes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a bitmap of the same size; with
     * premultiplyAlpha the Mat's colours are taken as unpremultiplied.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bmp.getWidth() || height != bmp.getHeight() || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 3 && channels != 4)) {
            // A mismatch throws IllegalArgumentException here, where OpenCV's native check throws
            // CvException.
            throw new IllegalArgumentException("Mat and Bitmap differ in size, or the Mat is not 8-bit grey, RGB or RGBA");
        }
        byte[] data = new byte[width * height * channels];
        (mat.isContinuous() ? mat : mat.clone()).get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
            if (!premultiplyAlpha && a != 0 && a != 255) {
                // the Mat holds premultiplied colours: setPixels takes them unpremultiplied
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Reads a resource's raw bytes (e.g. a PNG drawable) and decodes them with Imgcodecs.imdecode and flags. */
    public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
        InputStream is = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        is.close();
        Mat encoded = new Mat(1, os.size(), CvType.CV_8U);
        encoded.put(0, 0, os.toByteArray());
        Mat decoded = Imgcodecs.imdecode(encoded, flags);
        encoded.release();
        return decoded;
    }
}
