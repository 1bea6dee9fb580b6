/*
 * Embeds a CameraX camera into the host activity as a fragment, runs ML Kit face detection on each
 * analysis frame, and sends the results and still captures to the native layer as bundles. Callers
 * outside the class use the static entry points: createPreview adds a fragment whose arguments
 * carry the camera id, and onViewCreated then runs startCamera and bindPreview to bind the
 * preview, analysis and capture use cases. Each frame goes from YourAnalyzer to
 * MLKitFaceDetection, whose asynchronous callbacks build the face bundle in process and close the
 * frame. The use cases, the tracked fragment, the parent activity and the current frame are kept
 * in static fields, so only one embedded camera is tracked at a time.
 */
package com.dorralio.mynba2k23;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.LensFacingCameraFilter;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.utils.MainThreadAsyncHandler;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds per-fragment state (the chosen camera id and the preview state) and shares everything else
 * through the static fields below, so a new fragment replaces the previous one's use cases.
 */
public class Camera2Fragment extends Fragment {
    private static final String TAG = "Camera2Fragment";
    private static final boolean DEBUG = false;
    /**
     * Stored under the "ACTION" argument key by createPreview.
     */
    private static final String ACTION_PREVIEW = "com.example.app.camera.PREVIEW";
    // Max preview width
    private static final int MAX_PREVIEW_WIDTH = 1920;
    // Max preview height
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    // Max number of pixels preview
    private static final int MAX_PREVIEW_PIXELS = MAX_PREVIEW_WIDTH * MAX_PREVIEW_HEIGHT;
    /**
     * Values of the "action" key in bundles sent to native code: 1 is sent when a capture starts,
     * 2 carries the JPEG bytes and 3 carries per-frame face data from process.
     */
    public static final int BUNDLE_ACTION_SHUTTER = 1;
    public static final int BUNDLE_ACTION_JPEG = 2;
    public static final int BUNDLE_ACTION_PREVIEW = 3;

    private static RelativeLayout mLayout = null;
    private static StaticLibLoader mParentActivity = null;
    /**
     * createPreview and closeEmbeddedPreview hold this lock while they write or read
     * mParentActivity and mInstance.
     */
    private static Object mLock = new Object();
    /**
     * The fragment currently added by createPreview; staticTakePicture forwards to it, and
     * internalCloseEmbeddedPreview removes it and sets it back to null.
     */
    private static Camera2Fragment mInstance = null;
    private static Preview preview = null;
    private static ImageCapture imageCapture = null;
    private static ImageAnalysis imageAnalyzer = null;
    private static Camera camera = null;
    private static FaceDetector detector = null;
    private static SurfaceTexture m_surfaceTexture = null;
    private static ProcessCameraProvider mCameraProvider = null;
    /**
     * The frame most recently handed to the analyzer; it is kept here so that the detection
     * callbacks can close it after analyze has already returned.
     */
    public static ImageProxy globalImageProxy = null;
    /**
     * The Image taken from globalImageProxy, closed together with it in the detection callbacks or
     * when analyze fails.
     */
    public static Image mediaImage = null;
    /**
     * A single thread, so analyze calls run one at a time in the order the frames arrive.
     */
    private static final Executor analyzerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Taken from the "cameraID" argument; bindPreview maps "1" to the front lens and any other
     * value to the back lens, and process uses it for the focal-length lookup.
     */
    private String mDesiredCameraId;

    private static f0.j_2 mTextureView;

    // Camera state: Showing camera preview.
    private static final int STATE_PREVIEW = 0;

    /**
     * mState starts at STATE_PREVIEW, and process emits face bundles only in that state.
     */
    private static final int STATE_WAITING_LOCK = 1;

    private static final int STATE_WAITING_PRECAPTURE = 2;

    private static final int STATE_WAITING_NON_PRECAPTURE = 3;

    // Camera state: Picture was taken.
    private static final int STATE_PICTURE_TAKEN = 4;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    // This is the current state of preview.
    private int mState = STATE_PREVIEW;
    /**
     * Assigned in onCreateView; startCamera gets its own local future and does not read this
     * field.
     */
    private static ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * configuration comes in through the arguments bundle.
     */
    public Camera2Fragment() {
    }

    /**
     * Skips any size above MAX_PREVIEW_PIXELS and sorts the rest into four buckets: whether the
     * ratio matches and whether the size covers width by height. Ratios are normalized to at least
     * 1, so portrait and landscape count the same. The buckets are tried in this order: smallest
     * covering match, largest non-covering match, smallest covering non-match, largest
     * non-covering non-match. Example with width 1920, height 1080 and aspect ratio 4:3 on the
     * choices 1440x1080 and 1920x1080: 1440x1080 matches but is too narrow, 1920x1080 covers but
     * is 16:9, so 1440x1080 wins because a ratio match outranks coverage.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, float aspectRatio) {
        List<Size> bigEnoughMatching = new ArrayList<Size>();
        List<Size> tooSmallMatching = new ArrayList<Size>();
        List<Size> bigEnoughOther = new ArrayList<Size>();
        List<Size> tooSmallOther = new ArrayList<Size>();
        for (Size size : choices) {
            // The cap is 1920*1080 = 2,073,600 pixels, so 1920x1440 (2,764,800) is never picked
            // even when it matches.
            if (size.getWidth() * size.getHeight() <= MAX_PREVIEW_PIXELS) {
                float ratio = (float) size.getHeight() / size.getWidth();
                if (ratio < 1.0f) {
                    ratio = 1.0f / ratio;
                }
                float targetRatio = aspectRatio;
                if (targetRatio < 1.0f) {
                    targetRatio = 1.0f / targetRatio;
                }
                // The tolerance lets float rounding pass, for example 1440/1080 = 1.33333 against
                // 1.3333334.
                boolean matchesRatio = Math.abs(ratio - targetRatio) < 0.0001;
                if (size.getWidth() < width || size.getHeight() < height) {
                    if (matchesRatio) {
                        tooSmallMatching.add(size);
                    } else {
                        tooSmallOther.add(size);
                    }
                } else if (matchesRatio) {
                    bigEnoughMatching.add(size);
                } else {
                    bigEnoughOther.add(size);
                }
            }
        }
        if (bigEnoughMatching.size() > 0) {
            return Collections.min(bigEnoughMatching, new CompareSizesByArea());
        }
        if (tooSmallMatching.size() > 0) {
            return Collections.max(tooSmallMatching, new CompareSizesByArea());
        }
        if (bigEnoughOther.size() > 0) {
            return Collections.min(bigEnoughOther, new CompareSizesByArea());
        }
        if (tooSmallOther.size() > 0) {
            return Collections.max(tooSmallOther, new CompareSizesByArea());
        }
        Log.e(TAG, "Couldn't find any suitable preview size");
        // Reached only when every choice is above the pixel cap.
        return choices[0];
    }

    /**
     * Fragment transactions are committed on the UI thread, so the removal is posted there. This
     * does nothing until createPreview has recorded an activity.
     */
    public static void closeEmbeddedPreview() {
        synchronized (mLock) {
            if (mParentActivity == null)
                return;
            else {
                mParentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        internalCloseEmbeddedPreview();
                    }
                });
            }
        }
    }

    /**
     * Records the activity and removes any fragment already tracked, so at most one fragment is
     * tracked. It then adds a new fragment into the current view if that view is a ViewGroup,
     * otherwise into the view's parent, and logs instead when neither is a ViewGroup. The position
     * and size are passed only as fragment arguments.
     */
    public static void createPreview(Activity activity, String cameraId, int posX, int posY, int width, int height) {
        if(activity instanceof StaticLibLoader) {
            StaticLibLoader loader = (StaticLibLoader)activity;
            synchronized(mLock) {
                mParentActivity = loader;
                internalCloseEmbeddedPreview();
            }

            View currentView = loader.getCurrentView();
            if(currentView instanceof ViewGroup) {
                FragmentManager fragmentManager = loader.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Camera2Fragment fragment = new Camera2Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("ACTION", ACTION_PREVIEW);
                bundle.putInt("posX", posX);
                bundle.putInt("posY", posY);
                bundle.putInt("width", width);
                bundle.putInt("height", height);
                bundle.putString("cameraID", cameraId);
                fragment.setArguments(bundle);
                // The container is found by the view's id, so the chosen view must have an id in
                // the activity's hierarchy.
                transaction.add(currentView.getId(), fragment, null);
                transaction.commit();
                synchronized(mLock) {
                    // Set under the lock so that a later closeEmbeddedPreview removes this
                    // fragment; the commit itself may complete later.
                    mInstance = fragment;
                }
            } else {
                currentView = (View)currentView.getParent();
                if(currentView instanceof ViewGroup) {
                    FragmentManager fragmentManager = loader.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Camera2Fragment fragment = new Camera2Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("ACTION", ACTION_PREVIEW);
                    bundle.putInt("posX", posX);
                    bundle.putInt("posY", posY);
                    bundle.putInt("width", width);
                    bundle.putInt("height", height);
                    bundle.putString("cameraID", cameraId);
                    fragment.setArguments(bundle);
                    transaction.add(currentView.getId(), fragment, null);
                    transaction.commit();
                    synchronized(mLock) {
                        mInstance = fragment;
                    }
                } else {
                    Log.d(TAG, "createPreview() - no current view or its parent is a viewgroup");
                }
            }
        } else {
            Log.d(TAG, "createPreview() - parentActivity isn\'t a StaticLibLoader, this shouldn\'t be!");
        }

    }

    /**
     * Decides whether the sensor is rotated against the display, and if so swaps the requested
     * dimensions before choosing a size against a fixed 4:3 target. Example: a display at
     * ROTATION_0 with a sensor at 90 degrees sets swappedDimensions, so a 1920x1080 request
     * becomes width 1080, height 1920.
     */
    private static Size determinePreviewSize(Activity activity, int width, int height, int sensorOrientation, StreamConfigurationMap map, Size size) {
        Point displaySize;
        int displayRotation = Build.VERSION.SDK_INT >= 30 ? activity.getDisplay().getRotation() : getDepricatedRotation(activity);
        boolean swappedDimensions = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Log.e(TAG, "Display rotation is invalid: " + displayRotation);
        }

        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            displaySize = new Point(bounds.left - bounds.right, bounds.top - bounds.bottom);
        } else {
            displaySize = getDepricatedDisplaySize(activity);
        }

        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;
        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }
        return chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                1.3333334F);
    }

    /**
     * Returns an empty array when the device reports neither camera feature or when listing the
     * cameras throws; the exceptions are only printed.
     */
    public static String[] getCameraIDs(Activity activity) {
        List<String> cameraIds = new ArrayList<String>();
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager.hasSystemFeature("android.hardware.camera") || packageManager.hasSystemFeature("android.hardware.camera.front")) {
            CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraIds = Arrays.asList(cameraManager.getCameraIdList());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                Log.d(TAG, "getCameraIDs() NullPointerException");
                e2.printStackTrace();
            }

        }

        return cameraIds.toArray(new String[cameraIds.size()]);
    }

    /**
     * Returns null when the camera id is unknown or the camera cannot be accessed. If a
     * characteristic is missing after the bundle has been created (for example the physical sensor
     * size), the NullPointerException is caught and a partly filled bundle is returned. The
     * preview keys are present only when a stream configuration map exists.
     */
    public static Bundle getCameraInfo(Activity activity, String cameraId) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        Bundle ck = null;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            SizeF sz = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            ck = new Bundle();
            ck.putInt("facing", facing);
            ck.putInt("orientation", sensorOrientation);
            ck.putFloat("sensorWidth", sz.getWidth());
            ck.putFloat("sensorHeight", sz.getHeight());
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            ck.putInt("activeLeft", rect.left);
            ck.putInt("activeTop", rect.top);
            ck.putInt("activeRight", rect.right);
            ck.putInt("activeBottom", rect.bottom);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // The largest JPEG output size by area.
                Size maxPreviewSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());

                // Asks for at least 1920x1080 before the orientation swap, so the result follows
                // chooseOptimalSize's bucket order for that request.
                Size screenOptimizedPreviewSize = determinePreviewSize(activity, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, sensorOrientation, map, maxPreviewSize);
                ck.putInt("previewWidth", screenOptimizedPreviewSize.getWidth());
                ck.putInt("previewHeight", screenOptimizedPreviewSize.getHeight());
            }

            // Always reported as OFF, whatever the camera supports.
            ck.putInt("bestFaceDetectionMode", CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Error in getCameraInfo");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, "Error in getCameraInfo");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
        return ck;
    }

    /**
     * The path for API levels below 30, through the older Display size call.
     */
    private static Point getDepricatedDisplaySize(final Activity activity) {
        Point outPoint = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outPoint);
        return outPoint;
    }

    /**
     * The path for API levels below 30, reading rotation from the default display.
     */
    private static int getDepricatedRotation(final Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Both callers hold mLock. This does nothing when either the activity or the fragment is null,
     * so repeated closes are harmless.
     */
    private static void internalCloseEmbeddedPreview() {
        StaticLibLoader activity = mParentActivity;
        if(activity != null && mInstance != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mInstance);
            transaction.commit();
            mInstance = null;
        }

    }

    /**
     * Does nothing when no fragment is tracked.
     */
    public static void staticTakePicture() {
        Camera2Fragment fragment = mInstance;
        if (fragment != null) {
            fragment.takePicture();
        }
    }

    /**
     * CameraX calls this for a preview surface. The texture from CDEmbeddedVideoView is fetched on
     * first use, its buffer is sized to the requested resolution so frames arrive at that size,
     * and the Surface wrapping it is released once CameraX reports it has finished with it.
     */
    private void applySurfaceRequest(SurfaceRequest surfaceRequest) {
        if (m_surfaceTexture == null)
            m_surfaceTexture = CDEmbeddedVideoView.getSurfaceTexture();

        final Size resolution = surfaceRequest.getResolution();
        m_surfaceTexture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
        Surface surface = new Surface(m_surfaceTexture);
        surfaceRequest.provideSurface(surface, ContextCompat.getMainExecutor(getContext()),
                result -> {
                    surface.release();
                });
    }

    /**
     * Takes a picture with the capture use case that bindPreview bound. The engine gets the
     * shutter on 63 when the capture starts, then the JPEG bytes when the image arrives.
     */
    private void captureStillPicture() {
        // Callbacks run on the main executor, so deliverBundle is called from the UI thread.
        imageCapture.takePicture(ContextCompat.getMainExecutor(getContext()), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureStarted() {
                Bundle bundle = new Bundle();
                bundle.putInt("action", BUNDLE_ACTION_SHUTTER);
                CDAndroidNativeCalls.deliverBundle(63, bundle);
            }

            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // For a JPEG capture the first plane holds the whole compressed file, so its
                // remaining bytes are the complete image.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                // Closed only after the bytes are copied, because the buffer belongs to the proxy.
                image.close();
                Bundle bundle = new Bundle();
                bundle.putInt("action", BUNDLE_ACTION_JPEG);
                bundle.putByteArray("jpeg", jpeg);
                CDAndroidNativeCalls.deliverBundle(63, bundle);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // A failed capture is only logged, so native code may receive the shutter bundle
                // with no JPEG after it.
                Log.e(TAG, "Capture failed", exception);
            }
        });
    }


    /**
     * Frames reach this analyzer on the single analyzer thread with keep-only-latest backpressure.
     * CameraX delivers no new frame until this one is closed, and here it is closed by the
     * detection callbacks, not by analyze.
     */
    public class YourAnalyzer implements ImageAnalysis.Analyzer {
        private YourAnalyzer() {
        }

        @Override
        public void analyze(@NonNull ImageProxy imageProxy) {
            if (imageProxy != null && imageProxy.getImage() != null) {
                // Publishing the frame and its Image to static fields lets the asynchronous
                // success or failure callback close them.
                if(globalImageProxy != imageProxy)
                    globalImageProxy = imageProxy;
                Image mediaImage = null;
                try {
                    mediaImage = globalImageProxy.getImage();
                    Camera2Fragment.mediaImage = mediaImage;
                    InputImage img = InputImage.fromMediaImage(mediaImage, globalImageProxy.getImageInfo().getRotationDegrees());
                    MLKitFaceDetection(img, globalImageProxy.getImageInfo().getRotationDegrees());
                } catch (Exception e) {
                    globalImageProxy.close();
                    Camera2Fragment.mediaImage.close();
                    return;
                }
            }
        }

        /**
         * Left empty, so no transform is applied to detection results.
         */
        public void updateTransform(@Nullable Matrix matrix) {

        }

        /**
         * Face bounding boxes stay in the frame's own pixel coordinates.
         */
        public int getTargetCoordinateSystem() {
            return ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL;
        }

        /**
         * Returning null leaves the resolution to the use case configuration.
         */
        @Nullable
        @Override
        public Size getDefaultTargetResolution() {
            return null;
        }
    }

    /**
     * Returns 0 for a null Image; otherwise it wraps the Image with the given rotation and
     * delegates.
     */
    private int MLKitFaceDetection(Image image, int rotation) {
        if (image == null) {
            return 0;
        }
        return MLKitFaceDetection(InputImage.fromMediaImage(image, rotation), rotation);
    }

    /**
     * Builds one detector on the first call and reuses it for all later frames. Returns 1 once
     * detection has been started and 0 for a null image; it does not report how many faces were
     * found.
     */
    private int MLKitFaceDetection(InputImage img, int rotation) {
        if (detector == null) {
            w5.c_2 fdc = MlKitContext.getInstance().get(w5.c_2.class);
            FaceDetectorOptions options = FaceDetectorImpl.g;
            Preconditions.checkNotNull(options, "You must provide a valid FaceDetectorOptions.");
            detector = new FaceDetectorImpl((w5.g_2) fdc.a.get(options), fdc.b);
        }

        if (img != null) {
            detector.process(img)
                    .addOnSuccessListener(
                            new OnSuccessListener<List<Face>>() {
                                @Override
                                public void onSuccess(List<Face> faces) {
                                    // The face bundle is sent first, then the surface texture with
                                    // code 58, and only then is the frame closed, which lets the
                                    // next frame in.
                                    process(faces);
                                    CDAndroidNativeCalls.deliverObject(58, Camera2Fragment.m_surfaceTexture);
                                    globalImageProxy.close();
                                    mediaImage.close(); //Close the mediaImage
                                }
                            })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // On failure the frame is closed without sending anything, so
                                    // native code simply gets no bundle for that frame.
                                    globalImageProxy.close();
                                    mediaImage.close();
                                }
                            });
            return 1;
        } else
            return 0;
    }

    /**
     * Multiplies in long so large sizes cannot overflow int, and signum reduces the difference to
     * -1, 0 or 1. Example: 1920x1080 (2,073,600) against 1440x1080 (1,555,200) gives 1.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long)lhs.getWidth() * (long)lhs.getHeight() - (long)rhs.getWidth() * (long)rhs.getHeight());
        }
    }

    /**
     * Acts only in STATE_PREVIEW. It sends one bundle per frame with the action code, the focal
     * length and either the face arrays or numFaces 0.
     */
    private void process(List<Face> faces) {
        switch (mState) {
            case STATE_PREVIEW:
            Bundle bundle = new Bundle();
            bundle.putInt("action", BUNDLE_ACTION_PREVIEW);
            // Used when the characteristics lookup throws, for example on an unknown camera id.
            Float previewFocalLength = 2.5F;

            try {
                CameraManager cameraManager = CameraManagerCompat.from(this.getContext(), MainThreadAsyncHandler.getInstance()).unwrap();
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(this.mDesiredCameraId);
                // The first focal length the lens lists.
                previewFocalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                if (previewFocalLength == null) {
                    Log.d(TAG, "FOCAL LENGTH ERROR, null, using Focal length = " + previewFocalLength);
                }
            } catch (Exception e) {
                Log.d(TAG, "FOCAL LENGTH ERROR, exception, using Focal length = " + previewFocalLength);
            }

            bundle.putFloat("focalLen", previewFocalLength);

            int i;
                // The arrays are parallel: index i in each one describes the same face.
                if(faces != null && faces.size() > 0) {
                    int[] faceLefts = new int[faces.size()];
                    int[] faceTops = new int[faces.size()];
                    int[] faceRights = new int[faces.size()];
                    int[] faceBottoms = new int[faces.size()];
                    int[] faceIDs = new int[faces.size()];
                    int[] faceRolls = new int[faces.size()];
                    int[] facePitches = new int[faces.size()];
                    int[] faceYaws = new int[faces.size()];

                    for (i = 0; i < faces.size(); ++i) {
                        Face face = faces.get(i);
                        Rect bounds = face.getBoundingBox();
                        faceLefts[i] = bounds.left;
                        faceTops[i] = bounds.top;
                        faceRights[i] = bounds.right;
                        faceBottoms[i] = bounds.bottom;
                        // The tracking id is null when ML Kit does not track faces, so the list
                        // index stands in as the id.
                        Integer trackingId = face.getTrackingId() != null ? face.getTrackingId() : i;
                        faceIDs[i] = trackingId.intValue();
                        // Z is roll, X is pitch and Y is yaw; the casts truncate toward zero, so
                        // 12.7 becomes 12 and -3.9 becomes -3.
                        faceRolls[i] = (int)face.getHeadEulerAngleZ();
                        facePitches[i] = (int)face.getHeadEulerAngleX();
                        faceYaws[i] = (int)face.getHeadEulerAngleY();
                    }

                    bundle.putInt("numFaces", faces.size());
                    bundle.putIntArray("faceLefts", faceLefts);
                    bundle.putIntArray("faceTops", faceTops);
                    bundle.putIntArray("faceRights", faceRights);
                    bundle.putIntArray("faceBottoms", faceBottoms);
                    bundle.putIntArray("faceIDs", faceIDs);
                    bundle.putIntArray("faceRolls", faceRolls);
                    bundle.putIntArray("facePitches", facePitches);
                    bundle.putIntArray("faceYaws", faceYaws);
                } else {
                    // No arrays are added here, so readers must check numFaces before reading
                    // them.
                    bundle.putInt("numFaces", 0);
                }

                CDAndroidNativeCalls.deliverBundle(63, bundle);
        }
    }

    /**
     * The listener runs on the main executor once the provider is ready, binds the use cases, then
     * stores the provider. If the future fails, nothing is bound and no error is reported.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                    mCameraProvider = cameraProvider;

                } catch (ExecutionException | InterruptedException e) {
                    // Errors are ignored.
                }
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    private void takePicture() {
        captureStillPicture();
    }

    /**
     * Builds the preview, analysis and capture use cases and binds them to this fragment's
     * lifecycle, replacing the static references held from any earlier fragment.
     */
    public void bindPreview(ProcessCameraProvider cameraProvider) {
        preview = new Preview.Builder().build();

        // build a filter chain, starting with all cameras and narrowing from there
        LinkedHashSet<CameraFilter> cameraFilterSet = new LinkedHashSet<>();

        int lensFacing;
        // mDesiredCameraId is never null here because onCreateView defaults it to an empty string,
        // which selects the back lens.
        if (mDesiredCameraId.equals("1"))
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        else
            lensFacing = CameraSelector.LENS_FACING_BACK;

        cameraFilterSet.add(new LensFacingCameraFilter(lensFacing));

        CameraSelector.Builder selectorBuilder = new CameraSelector.Builder();
        for (CameraFilter cameraFilter : cameraFilterSet)
            selectorBuilder.addCameraFilter(cameraFilter);
        CameraSelector cameraSelector = selectorBuilder.build();

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        MutableConfig analysisOptionsBundle;
        analysisOptionsBundle = builder.getMutableConfig();
            // Keeps only the newest frame, so frames that arrive while detection is still running
            // are dropped.
            analysisOptionsBundle.insertOption(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);

        Object targetAspectRatio = null;

        try {
            // The aspect ratio is never inserted, so retrieving it throws; the catch keeps
            // targetAspectRatio null and the else branch runs.
            targetAspectRatio = analysisOptionsBundle.retrieveOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO);
        } catch (IllegalArgumentException ignored) {
        }

        if(targetAspectRatio != null && builder.getMutableConfig().retrieveOption(ImageOutputConfig.OPTION_TARGET_RESOLUTION, null) != null) {
            throw new IllegalArgumentException("Cannot use both setTargetResolution and setTargetAspectRatio on the same config.");
        } else {
            imageAnalyzer = builder.build();
            imageAnalyzer.setAnalyzer(analyzerExecutor, new YourAnalyzer());

            ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
            int rotation;
            // The capture rotation is the display rotation at bind time; later screen rotations do
            // not update it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                rotation = getContext().getDisplay().getRotation();
            else
                rotation = getDepricatedRotation(getActivity());

            captureBuilder.getMutableConfig().insertOption(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
            imageCapture = captureBuilder.build();

            // Fetched before the surface provider is set so that applySurfaceRequest finds the
            // texture ready.
            m_surfaceTexture = CDEmbeddedVideoView.getSurfaceTexture();

            Preview.SurfaceProvider surfaceProvider = this::applySurfaceRequest;
            preview.setSurfaceProvider(surfaceProvider);

            // With this fragment as the lifecycle owner, the camera starts and stops with the
            // fragment, and the use cases are unbound when it is destroyed.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalyzer, imageCapture);

        }

    }

    /**
     * Reads the camera id, defaulting to an empty string. The returned RelativeLayout is empty
     * because preview frames go to the external surface texture, not to a view in this fragment.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        Bundle bundle = getArguments();
        bundle.getInt("posX", -1);
        bundle.getInt("posY", -1);
        bundle.getInt("width", -1);
        bundle.getInt("height", -1);
        mDesiredCameraId = bundle.getString("cameraID", "");
        FragmentActivity activity = getActivity();
        mTextureView = new f0.j_2(activity);

        mLayout = new RelativeLayout(getActivity());

        return mLayout;
    }

    /**
     * The camera starts only after the view exists, since binding needs the fragment's lifecycle
     * and context.
     */
    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        startCamera();
    }
}
