package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (not in the served OpenCV jar): loads the served OpenCV natives
 * (org.bytedeco's opencv_java) on this machine.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
