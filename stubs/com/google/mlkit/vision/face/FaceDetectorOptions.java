/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * A set of detector options; each value gets a detector resource of its own.
 */
package com.google.mlkit.vision.face;

/**
 * Holds no settings, unlike ML Kit's builder-made options.
 */
public class FaceDetectorOptions {
}
