package com.welbetia.cv.skyline;

public class WelbeTiaDnn {

    /**
     * 0 means no native structure is held.
     */
    public long nativeHandle = 0;    // Internal; holds pointer to the native data structure

    public int rowCount = 0;
    public int columnCount = 0;

    public static native long initialize(
            int rows,
            int columns);

    /**
     * Processes the image at {@code input} and writes the result to {@code output}.
     *
     * @param nativePointer Refers to the native welbetia pointer
     * @param input         the matrix data of the source image
     * @param output        output data
     **/
    public static native void process(
            long nativePointer,
            long input,
            long output);

    public static native int rows(long handle);

    public static native int columns(long handle);

    public static native void finalize(long handle);

    @Override
    public void finalize() throws Throwable {
        if (this.nativeHandle != 0) {
            finalize(nativeHandle);
        }
        this.nativeHandle = 0;
        super.finalize();
    }
}
