/*
 * Runs one pass of the app on the Robolectric host in two stages, a video and then a camera
 * preview, and prints what the engine stub received after each stage. The main looper's clock is
 * moved on by hand, so queued media callbacks only run when the test idles or waits. The video
 * stage registers the clip with the shadow player, creates the view and then idles past the clip's
 * end. The camera stage grants the permission, reports the feature and registers a camera, then
 * lists it, binds a preview and closes it. Between each of these steps the test polls CameraX
 * until the camera's state has changed.
 */
package com.dorralio.mynba2k23;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start, run by README's start command and kept out of the default test run. Robolectric is
 * the Android host: this launches StaticLibLoader and does the engine's part, and the device's
 * part through Robolectric's media player and camera, printing every delivery the engine gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static void printDeliveries() {
        // take() empties the stub's list, so each call prints only what arrived since the previous
        // call.
        for (CDAndroidNativeCalls.Delivery delivery : CDAndroidNativeCalls.take()) {
            System.out.println("engine got " + delivery);
        }
    }

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so it is live before any
        // view or fragment is added to it.
        StaticLibLoader loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();

        String clip = "https://videos.example/intro.mp4";
        // MediaInfo takes a 3000 ms duration and a 100 ms preparation delay; without an entry for
        // this URL the shadow player rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new MediaInfo(3000, 100));
        CDEmbeddedVideoView.setSurfaceTexture(new CDSurfaceTexture(1));
        Bundle extras = new Bundle();
        extras.putString("url", clip);
        CDEmbeddedVideoView.createVideo(loader, extras, 0, 0, 1920, 1080);
        // Four seconds is more than the 100 ms preparation plus the 3000 ms clip (3.1 s), so the
        // shadow player's timed events up to the clip's end all fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        printDeliveries();

        // Robolectric denies runtime permissions and reports no camera feature unless told
        // otherwise, so both are set before any camera call.
        shadowOf(loader.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(loader.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera2FragmentTest.addCamera(loader.getSystemService(CameraManager.class), "0",
                CameraCharacteristics.LENS_FACING_BACK, 90, new Size(1440, 1080), new Size(1280, 720), new Size(320, 240));
        System.out.println("camera ids " + Arrays.toString(Camera2Fragment.getCameraIDs(loader)));
        System.out.println("camera 0 " + Camera2Fragment.getCameraInfo(loader, "0"));

        CDEmbeddedVideoView.setSurfaceTexture(new CDSurfaceTexture(2));
        Camera2Fragment.createPreview(loader, "0", 0, 0, 1280, 720);
        // get() blocks until the provider is ready; only one camera is registered, so index 0 is
        // camera "0".
        CameraInfo camera = ProcessCameraProvider.getInstance(loader).get().getAvailableCameraInfos().get(0);
        // CameraX posts camera state through LiveData asynchronously, and its value is null until
        // first posted, hence the null check before reading the type.
        Camera2FragmentTest.waitFor(() -> camera.getCameraState().getValue() != null
                && camera.getCameraState().getValue().getType() == CameraState.Type.OPEN);
        System.out.println("preview bound, camera 0 is " + camera.getCameraState().getValue().getType());

        Camera2Fragment.closeEmbeddedPreview();
        // The preview fragment is removed asynchronously; an empty fragment list marks the close
        // as done only because no other fragment was added.
        Camera2FragmentTest.waitFor(() -> loader.getSupportFragmentManager().getFragments().isEmpty());
        System.out.println("preview closed");
        // Prints only what the engine got during the camera stage and the close, since the earlier
        // call drained the video's deliveries.
        printDeliveries();
    }
}
