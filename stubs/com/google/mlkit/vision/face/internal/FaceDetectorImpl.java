/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * The face detector: runs its resource's detection on the executor it is given.
 */
package com.google.mlkit.vision.face.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.Executor;

public class FaceDetectorImpl implements FaceDetector {
    /** The default options. */
    public static final FaceDetectorOptions g = new FaceDetectorOptions();
    private final w5.g_2 resource;
    private final Executor executor;

    public FaceDetectorImpl(w5.g_2 resource, Executor executor) {
        this.resource = resource;
        this.executor = executor;
    }

    @Override
    public Task<List<Face>> process(final InputImage image) {
        final TaskCompletionSource<List<Face>> source = new TaskCompletionSource<List<Face>>();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    source.setResult(resource.a(image));
                } catch (RuntimeException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
