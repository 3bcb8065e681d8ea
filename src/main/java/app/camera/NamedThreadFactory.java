/*
 * Makes threads whose names carry a counter starting at 1, with one number for each thread.
 */
package app.camera;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCount;

    public NamedThreadFactory(CameraPreview cameraPreview) {
        this.threadCount = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so concurrent calls still get distinct numbers.
        return new Thread(r, "SeqRecord Thread #" + this.threadCount.getAndIncrement());
    }
}
