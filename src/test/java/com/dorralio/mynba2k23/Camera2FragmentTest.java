/*
 * Runs Camera2Fragment against cameras registered with Robolectric's CameraManager shadow, through
 * real CameraX and ML Kit classes that work on threads of their own. setUp grants the camera
 * permission, declares the camera feature and adds back camera 0 and front camera 1 before the
 * activity is built. bindPreview hands the engine's texture over through CDEmbeddedVideoView and
 * waits until CameraX sizes it, and later tests read the fragment's private statics by reflection
 * to reach the bound camera, preview and analyzer. waitFor polls by idling the main looper between
 * short sleeps, and tearDown closes the preview and shuts ProcessCameraProvider down so the next
 * test starts afresh.
 */
package com.dorralio.mynba2k23;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.Preview;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Camera2FragmentTest {
    /**
     * Raw format codes for StreamConfigurationMapBuilder; every size added below is registered
     * under all three.
     */
    private static final int HAL_YUV = 0x23;
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;
    private Application app;
    private CameraManager cameraManager;
    StaticLibLoader loader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        cameraManager = app.getSystemService(CameraManager.class);
        // Camera 0 faces back at orientation 90 with 1440x1080, 1280x720 and 320x240; camera 1
        // faces front at 270 with two smaller sizes.
        addCamera(cameraManager, "0", CameraCharacteristics.LENS_FACING_BACK, 90, new Size(1440, 1080), new Size(1280, 720), new Size(320, 240));
        addCamera(cameraManager, "1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(640, 480), new Size(320, 240));
        loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
        // Drains deliveries from startup so each test sees only its own.
        CDAndroidNativeCalls.take();
    }

    @After
    public void tearDown() throws Exception {
        Camera2Fragment.closeEmbeddedPreview();
        // Fragment removal happens through the looper, so teardown waits for it before shutting
        // CameraX down; get() blocks until the shutdown completes.
        waitFor(() -> loader.getSupportFragmentManager().getFragments().isEmpty());
        ProcessCameraProvider.shutdown().get();
    }

    /** Registers a camera with the device, with what CameraX and getCameraInfo read. */
    static void addCamera(CameraManager cameraManager, String id, int facing, int orientation, Size... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(HAL_YUV, size).addOutputSize(HAL_BLOB, size).addOutputSize(HAL_IMPLEMENTATION_DEFINED, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // The values that the getCameraInfo and face tests read back: hardware level, size map,
        // physical size, active array and the focal lengths, of which 4.25 is the first.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(8, 8, 4040, 3032));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.25f, 6.0f});
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /** Idles the main looper until the condition holds; CameraX works on threads of its own. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of about 10 ms each, some five seconds, after which the final
        // assertion fails with timed out.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Object staticField(String name) throws Exception {
        // Reads a static of Camera2Fragment by name, so no fragment instance is needed.
        Field field = Camera2Fragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Binds a preview the way the engine asks for one, with a texture of the engine's. */
    RecordingTexture bindPreview(String cameraId) throws Exception {
        RecordingTexture texture = new RecordingTexture();
        // Set on CDEmbeddedVideoView before createPreview, which is where the preview takes the
        // engine's texture from.
        CDEmbeddedVideoView.setSurfaceTexture(texture);
        Camera2Fragment.createPreview(loader, cameraId, 0, 0, 1280, 720);
        // Done once CameraX calls setDefaultBufferSize, which the override below records.
        waitFor(() -> texture.size != null);
        return texture;
    }

    static class RecordingTexture extends CDSurfaceTexture {
        /**
         * volatile because CameraX writes it on its own thread while waitFor reads it on the test
         * thread.
         */
        volatile Size size;

        RecordingTexture() {
            super(11);
        }

        @Override
        public void setDefaultBufferSize(int width, int height) {
            // The real buffer size is set first, so waitFor sees size only after it is in place.
            super.setDefaultBufferSize(width, height);
            size = new Size(width, height);
        }
    }

    @Test
    public void getCameraIDsListsTheCamerasOnlyWithACameraFeature() {
        // Both registered ids in order; with the camera feature off the answer is an empty array,
        // not null.
        assertArrayEquals(new String[] {"0", "1"}, Camera2Fragment.getCameraIDs(loader));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertArrayEquals(new String[0], Camera2Fragment.getCameraIDs(loader));
    }

    @Test
    public void getCameraInfoDescribesACameraAndNullForAnUnknownOne() {
        Bundle info = Camera2Fragment.getCameraInfo(loader, "0");
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, info.getInt("facing"));
        assertEquals(90, info.getInt("orientation"));
        assertEquals(5.6f, info.getFloat("sensorWidth"), 0f);
        assertEquals(4.2f, info.getFloat("sensorHeight"), 0f);
        assertEquals(8, info.getInt("activeLeft"));
        assertEquals(8, info.getInt("activeTop"));
        assertEquals(4040, info.getInt("activeRight"));
        assertEquals(3032, info.getInt("activeBottom"));
        assertEquals(1440, info.getInt("previewWidth"));
        assertEquals(1080, info.getInt("previewHeight"));
        // addCamera sets no face detection modes, and 0 is expected.
        assertEquals(0, info.getInt("bestFaceDetectionMode"));

        // An id that was never registered gives null rather than an exception.
        assertNull(Camera2Fragment.getCameraInfo(loader, "7"));
    }

    private Size previewSize(String id, Size... sizes) {
        // Each call registers another back camera at orientation 0 with the given sizes, then
        // reads the preview size that getCameraInfo chose.
        addCamera(cameraManager, id, CameraCharacteristics.LENS_FACING_BACK, 0, sizes);
        Bundle info = Camera2Fragment.getCameraInfo(loader, id);
        return new Size(info.getInt("previewWidth"), info.getInt("previewHeight"));
    }

    @Test
    public void thePreviewSizeComesFromTheFirstBucketThatHoldsOne() {
        // A 4:3 size too small for 1920x1080 beats a big enough 16:9 one; 2560x1920 is over the cap.
        assertEquals(new Size(1440, 1080), previewSize("2", new Size(640, 480), new Size(1440, 1080), new Size(1920, 1080), new Size(2560, 1920)));
        // With no 4:3 size, the smallest big enough one, then the largest too small one.
        assertEquals(new Size(1920, 1080), previewSize("3", new Size(2000, 1000), new Size(1920, 1080), new Size(1280, 720)));
        // Both sizes are 16:9 and under 1920x1080, so 1280x720, the larger, is taken.
        assertEquals(new Size(1280, 720), previewSize("4", new Size(960, 540), new Size(1280, 720)));
        // Sizes over the pixel cap enter no bucket, so the first one is taken whatever its size.
        assertEquals(new Size(3840, 2160), previewSize("5", new Size(3840, 2160), new Size(2560, 1440)));
    }

    @Test
    public void createPreviewBindsTheBackCameraIntoTheEnginesTexture() throws Exception {
        RecordingTexture texture = bindPreview("0");
        assertTrue(loader.getSupportFragmentManager().findFragmentById(R.id.current_view) instanceof Camera2Fragment);
        // The static camera is what CameraX bound; its lens facing shows that id 0 chose the back
        // lens.
        Camera camera = (Camera) staticField("camera");
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.getCameraInfo().getLensFacing());
        // The engine's texture was sized to exactly the resolution CameraX chose for the preview.
        assertEquals(((Preview) staticField("preview")).getResolutionInfo().getResolution(), texture.size);
    }

    @Test
    public void cameraOneIsTheFrontLens() throws Exception {
        bindPreview("1");
        Camera camera = (Camera) staticField("camera");
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera.getCameraInfo().getLensFacing());
    }

    @Test
    public void closeEmbeddedPreviewRemovesThePreview() throws Exception {
        bindPreview("0");
        Camera2Fragment.closeEmbeddedPreview();
        waitFor(() -> loader.getSupportFragmentManager().findFragmentById(R.id.current_view) == null);
    }

    @Test
    public void staticTakePictureIssuesACaptureOnTheBoundCamera() throws Exception {
        bindPreview("0");
        Camera2Fragment.staticTakePicture();
        // Robolectric's camera answers no capture request, so the picture stays pending until
        // the camera closes, and then it fails.
        Camera2Fragment.closeEmbeddedPreview();
        // Checked through the Camera2Fragment log: an entry whose throwable is an
        // ImageCaptureException.
        waitFor(() -> ShadowLog.getLogsForTag("Camera2Fragment").stream().anyMatch(log -> log.throwable instanceof ImageCaptureException));
    }

    /**
     * A 640x480 Image without planes that records whether close was called, so a test can tell
     * that the analyzer closed the media image too.
     */
    static class FakeImage extends Image {
        final int format;
        boolean closed;

        FakeImage(int format) {
            this.format = format;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return 640; }
        @Override public int getHeight() { return 480; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[0]; }
        @Override public void close() { closed = true; }
    }

    /**
     * Its closed flag is separate from the image's, so the proxy's close and the image's close can
     * be checked apart.
     */
    static class FakeProxy implements ImageProxy {
        final FakeImage image;
        boolean closed;

        FakeProxy(int format) {
            image = new FakeImage(format);
        }

        @Override public void close() { closed = true; }
        @Override public Rect getCropRect() { return new Rect(0, 0, 640, 480); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return image.getFormat(); }
        @Override public int getHeight() { return 480; }
        @Override public int getWidth() { return 640; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
        @Override public ImageInfo getImageInfo() { return ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 90, new Matrix(), 0); }
        @Override public Image getImage() { return image; }
    }

    /** Hands a frame to the analyzer that bindPreview set, as CameraX would, and waits for it to be closed. */
    private static FakeProxy analyze(ImageAnalysis.Analyzer analyzer, int format) {
        FakeProxy frame = new FakeProxy(format);
        // Called directly; the analyzer may finish the frame on another thread, hence the wait for
        // the close.
        analyzer.analyze(frame);
        waitFor(() -> frame.closed);
        // The media image must end up closed along with the proxy.
        assertTrue(frame.image.closed);
        return frame;
    }

    @Test
    public void eachAnalysedFrameIsDetectedDeliveredAndClosed() throws Exception {
        RecordingTexture texture = bindPreview("0");
        // mSubscribedAnalyzer is private in ImageAnalysis, so the analyzer Camera2Fragment set is
        // read by reflection.
        Field analyzerField = ImageAnalysis.class.getDeclaredField("mSubscribedAnalyzer");
        analyzerField.setAccessible(true);
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) analyzerField.get(staticField("imageAnalyzer"));
        // Taken from ML Kit's context for FaceDetectorImpl.g; setFaces on its g decides which
        // faces the next frames give.
        w5.g_2 resource = MlKitContext.getInstance().get(w5.c_2.class).a.get(FaceDetectorImpl.g);
        CDAndroidNativeCalls.take();

        // Each face is a rect, a tracking id or null, then three angles, which arrive as pitch,
        // yaw and roll in that order: 12.7, -3.9 and 5.2 for the first face.
        resource.g.setFaces(List.of(new Face(new Rect(10, 20, 110, 140), 42, 12.7f, -3.9f, 5.2f),
                new Face(new Rect(200, 30, 260, 100), null, -0.5f, 30.0f, -45.9f)));
        analyze(analyzer, ImageFormat.YUV_420_888);
        List<CDAndroidNativeCalls.Delivery> deliveries = CDAndroidNativeCalls.take();
        assertEquals(2, deliveries.size());
        // The faces go first under id 63, then the engine's texture under id 58 for the same
        // frame.
        assertEquals(63, deliveries.get(0).id);
        Bundle faces = (Bundle) deliveries.get(0).value;
        assertEquals(3, faces.getInt("action"));
        assertEquals(4.25f, faces.getFloat("focalLen"), 0f);
        assertEquals(2, faces.getInt("numFaces"));
        assertArrayEquals(new int[] {10, 200}, faces.getIntArray("faceLefts"));
        assertArrayEquals(new int[] {20, 30}, faces.getIntArray("faceTops"));
        assertArrayEquals(new int[] {110, 260}, faces.getIntArray("faceRights"));
        assertArrayEquals(new int[] {140, 100}, faces.getIntArray("faceBottoms"));
        // The face without a tracking id is delivered with 1.
        assertArrayEquals(new int[] {42, 1}, faces.getIntArray("faceIDs"));
        // Angles are cast to int, truncating toward zero: 5.2 gives 5, -45.9 gives -45, 12.7 gives
        // 12 and -0.5 gives 0.
        assertArrayEquals(new int[] {5, -45}, faces.getIntArray("faceRolls"));
        assertArrayEquals(new int[] {12, 0}, faces.getIntArray("facePitches"));
        assertArrayEquals(new int[] {-3, 30}, faces.getIntArray("faceYaws"));
        assertEquals(58, deliveries.get(1).id);
        assertSame(texture, deliveries.get(1).value);

        resource.g.setFaces(List.of());
        analyze(analyzer, ImageFormat.YUV_420_888);
        Bundle none = (Bundle) CDAndroidNativeCalls.take().get(0).value;
        // With no faces, numFaces is 0 and the per-face arrays are left out altogether rather than
        // sent empty.
        assertEquals(0, none.getInt("numFaces"));
        assertFalse(none.containsKey("faceLefts"));

        // A JPEG frame is closed with no delivery.
        analyze(analyzer, ImageFormat.JPEG);
        resource.g.zzb();
        // After resource.g.zzb() the next YUV frame is closed as well, and neither of these runs
        // delivers anything.
        analyze(analyzer, ImageFormat.YUV_420_888);
        assertEquals(List.of(), CDAndroidNativeCalls.take());
    }
}
