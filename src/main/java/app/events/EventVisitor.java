/*
 * Event delivered to each FrameProcessor; each subclass decides what visit does.
 */
package app.events;

import app.matching.FrameProcessor;

public abstract class EventVisitor {

  public abstract void visit(FrameProcessor frameProcessor);

}
