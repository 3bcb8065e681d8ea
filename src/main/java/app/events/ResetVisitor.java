/*
 * Event that starts a FrameProcessor; CaptureSession broadcasts it from reset.
 */
package app.events;

import app.matching.FrameProcessor;

public class ResetVisitor extends EventVisitor {

    @Override
    public void visit(FrameProcessor frameProcessor) {
        frameProcessor.start();
    }

}
