package com.welbetia.cv.test.exception;

/**
 * Captures failures to process frames fast enough during the time frame allocated to the tests
 */
public class TestProcessingDelayException extends Exception {

    /**
     * Constructs an {@code Exception} with a fixed detail message.
     * The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     */
    public TestProcessingDelayException() {
        // Fixed message only; no constructor takes a cause.
        super("Failed to process frame within the expected time frequency");
    }
}
