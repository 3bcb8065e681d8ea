package app.capture;

import app.events.FrameEnqueueVisitor;

import org.opencv.core.Mat;

public class DefaultStrategy extends MatchStrategy {

  public DefaultStrategy(CaptureSession owner) {
    super(owner);
  }

  @Override
  public PeakSelection match(Mat image, Orientation orientation) {

    // Clears the session flag on every frame that reaches this strategy.
    owner.useSensor = false;

    // Stuff orientation + image into a frame
    Frame frame = new Frame(image, orientation);
    // Create a FrameEnqueueVisitor to add our frame to the observers' queues
    FrameEnqueueVisitor enqueue = new FrameEnqueueVisitor(frame);
    // Broadcast that visitor to the observers
    owner.setChanged();
    owner.notifyObservers(enqueue);
    // Now release our copy of the frame
    // The observers have their own copies via the clone method
    frame.image.release();
    // And finally return the result
    return owner.matchOrientation(orientation);

  }

}
