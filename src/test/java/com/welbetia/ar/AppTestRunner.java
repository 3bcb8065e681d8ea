/*
 * A Robolectric runner that acts at three points in time: its static initializer runs once per
 * JVM, beforeTest runs before each test, and createClassLoaderConfig runs when each test's sandbox
 * class loader is built. Every test class here names it in @RunWith.
 */
package com.welbetia.ar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs every Robolectric test: OpenCV's native-backed packages and JavaCPP stay outside the sandbox class
 * loaders, since a JNI library binds to one class loader, and OpenCV's native library is loaded once for all
 * tests. org.opencv.android (Utils, OpenCVLoader) works on Android's Bitmap, so the sandbox loads it. The
 * server settings point at this machine before every test.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        // This runs when the runner class is initialized, before any sandbox exists, so the native
        // library binds to the runner's own class loader; that is why those packages must stay out
        // of the sandbox.
        org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** No test reaches the code's own servers: one that needs a server starts its stand-in on this machine. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Both properties are set before super.beforeTest, so they are in place before the test
        // method runs; a test that changes one, as DownloadActivityTest does with the areas URL,
        // gets the default back here before the next test.
        System.setProperty("welbetia.render.server", "http://127.0.0.1:9");
        System.setProperty("welbetia.areas.url", "http://127.0.0.1:9/api/areas");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from Robolectric's default config so its own rules stay. Each prefix
        // ends in a dot, so "org.opencv.core." matches only that package tree and leaves
        // org.opencv.android to the sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.opencv.core.")
                .doNotAcquirePackage("org.opencv.imgproc.")
                .doNotAcquirePackage("org.opencv.imgcodecs.")
                .doNotAcquirePackage("org.opencv.utils.")
                .doNotAcquirePackage("org.bytedeco.")
                .build();
    }
}
