/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * An image to detect in: a camera frame and its rotation.
 */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

public class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /** Only YUV_420_888 frames, the format image analysis delivers, can be read. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // ML Kit also accepts JPEG and rejects rotations other than 0, 90, 180 or 270; this stub
        // does neither.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Unsupported image format: " + image.getFormat());
        }
        return new InputImage(image, rotationDegrees);
    }
}
