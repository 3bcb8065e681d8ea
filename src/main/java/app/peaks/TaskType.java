/*
 * Names twelve task kinds covering recording, saving, download, rendering, image analysis, drawing
 * and loading.
 */
package app.peaks;

public enum TaskType {
    RECORD_START,
    RECORD_PROGRESS,
    SAVE_FRAMES,
    SAVE_CAPTURE,
    DOWNLOAD,
    RENDER,

    IMAGE_FOV_ESTIMATION,
    IMAGE_FOV_FROM_CAMERA,
    IMAGE_PEAKS_ANALYSIS,
    IMAGE_SKYLINE_EXTRACTION,
    DRAWING_PEAKS,
    LOADING
}
