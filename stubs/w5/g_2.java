/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * ML Kit's minified face detector resource (can't be had). Detection is a plain stand-in: the
 * detector underneath reports, for any image, the faces that its caller has set for the camera's
 * scene (none until one is set), and fails once it has been released.
 */
package w5;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class g_2 extends q5.k_2 {
    /** Set once a detector resource has been shut down. */
    public static final AtomicBoolean j = new AtomicBoolean(false);
    /** The detector underneath. */
    public final Scene g = new Scene();

    public List<Face> a(InputImage image) {
        return g.detect(image);
    }

    public static final class Scene {
        private List<Face> faces = new ArrayList<Face>();
        private boolean released = false;

        public synchronized void setFaces(List<Face> faces) {
            this.faces = new ArrayList<Face>(faces);
        }

        synchronized List<Face> detect(InputImage image) {
            if (released) {
                throw new IllegalStateException("The face detector has been released");
            }
            return new ArrayList<Face>(faces);
        }

        /** Releases the detector. */
        public synchronized void zzb() {
            released = true;
        }
    }
}
