/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * ML Kit's minified face detector component (can't be had): the detector resource for each
 * options value, made on first use, and the executor that detection runs on.
 */
package w5;

import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class c_2 {
    public final ConcurrentHashMap<FaceDetectorOptions, g_2> a = new ConcurrentHashMap<FaceDetectorOptions, g_2>() {
        @Override
        public g_2 get(Object options) {
            return computeIfAbsent((FaceDetectorOptions) options, key -> new g_2());
        }
    };
    public final Executor b = Executors.newSingleThreadExecutor();
}
