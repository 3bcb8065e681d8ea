package com.welbetia.ar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs every Robolectric test: OpenCV's native-backed packages and JavaCPP stay outside the sandbox class
 * loaders, since a JNI library binds to one class loader, and OpenCV's native library is loaded once for all
 * tests. org.opencv.android (Utils, OpenCVLoader) works on Android's Bitmap, so the sandbox loads it.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.opencv.core.")
                .doNotAcquirePackage("org.opencv.imgproc.")
                .doNotAcquirePackage("org.opencv.imgcodecs.")
                .doNotAcquirePackage("org.opencv.utils.")
                .doNotAcquirePackage("org.bytedeco.")
                .build();
    }
}
