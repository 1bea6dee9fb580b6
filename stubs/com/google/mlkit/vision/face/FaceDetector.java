/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * A face detector: finds the faces in an image, as a task.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Has no close(), which ML Kit's detector has through Closeable.
 */
public interface FaceDetector {
    Task<List<Face>> process(InputImage image);
}
