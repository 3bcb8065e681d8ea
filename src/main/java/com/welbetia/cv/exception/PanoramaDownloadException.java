package com.welbetia.cv.exception;

/**
 * Thrown when a panorama download fails. No constructor sets failureReason, so it stays
 * UNSPECIFIED unless the thrower assigns it after construction.
 */
public class PanoramaDownloadException extends Exception {

    /**
     * Public and mutable so the thrower can classify the failure; UNSPECIFIED means no kind was
     * assigned.
     */
    public FailureKind failureReason = FailureKind.UNSPECIFIED;

    public enum FailureKind {
        /**
         * The server didn't respond in time
         */
        TIMEOUT,
        /**
         * The server responded, however the response code indicated server error
         */
        SERVER,
        /**
         * Not very informative error
         */
        UNSPECIFIED,
        /**
         * The interface is completely down
         */
        NETWORK_NO
    }

    /**
     * Constructs an {@code Exception} with the detail message
     * "Failed to download panorama". The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     */
    public PanoramaDownloadException() {
        super("Failed to download panorama");
    }

    /**
     * Constructs an {@code Exception} with the specified detail message. The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public PanoramaDownloadException(String message) {
        super(message);
    }

    /**
     * Constructs an {@code Exception} with the specified cause and the
     * detail message "Failed to download panorama".
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A {@code null} value is
     *              permitted, and indicates that the cause is nonexistent or
     *              unknown.)
     */
    public PanoramaDownloadException(Throwable cause) {
        super("Failed to download panorama", cause);
    }
}
