/*
 * Event that stops a FrameProcessor; CaptureSession broadcasts it from flushWhenComplete.
 */
package app.events;

import app.matching.FrameProcessor;

public class FinishVisitor extends EventVisitor {

    @Override
    public void visit(FrameProcessor frameProcessor) {
        frameProcessor.stop();
    }

}
