package app.events;

import app.capture.Frame;
import app.matching.FrameProcessor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries one frame to every processor. Each idle processor receives its own deep copy of the
 * frame.
 */
public class FrameEnqueueVisitor extends EventVisitor {

    private static final Logger logger = Logger.getLogger(FrameEnqueueVisitor.class.getName());

    public final Frame frame;

    public FrameEnqueueVisitor(Frame frame) {
        this.frame = frame;
    }

    @Override
    public void visit(FrameProcessor frameProcessor) {
        // Only hand a copy of the frame to a processor that is waiting for one
        if (frameProcessor.isActive()) {
            // Marked busy before queueing, so later frames skip this processor while it is not
            // idle.
            frameProcessor.setActive(false);
            try {
                // A clone rather than the shared frame: the sender releases its image right after
                // broadcasting.
                frameProcessor.frames.put((Frame) frame.clone());
            } catch (Exception e) {
                // The stack trace goes to the session's failure message, alongside the log entry.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                String message = "Failed to add frame to " + frameProcessor.getClass().getSimpleName() + "'s queue";
                frameProcessor.logger.log(Level.SEVERE, message, e);
                frameProcessor.session.setFailureMessage(message + ". " + writer.toString());
            }
        }
    }

}
