/*
 * Drives CDEmbeddedVideoView through its static engine-facing calls on a real StaticLibLoader,
 * with Robolectric's ShadowMediaPlayer answering for the media player and the paused main looper
 * advanced by hand. play registers a clip of given length for a URL, asks for a video as the
 * engine does and idles once so the fragment transaction commits; idle(ms) then moves the
 * simulated clock, which drives both playback position and timed callbacks.
 * CDAndroidNativeCalls.take() drains what was sent to the engine, and received() renders each
 * delivery as an id and key line so whole sequences compare as lists. setUp resets the static
 * modes, chapters and pending deliveries, since these outlive a single test, and tearDown closes
 * any video left open.
 */
package com.dorralio.mynba2k23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CDEmbeddedVideoViewTest {
    private static final String CLIP = "https://videos.example/intro.mp4";
    private ActivityController<StaticLibLoader> controller;
    private StaticLibLoader loader;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its current_view
        // container exists before any fragment is added.
        controller = Robolectric.buildActivity(StaticLibLoader.class).setup();
        loader = controller.get();
        CDEmbeddedVideoView.setToPlayNewPlayer(false);
        CDEmbeddedVideoView.setVideoPathToURL(true);
        CDEmbeddedVideoView.clearChapters();
        // Drains deliveries left from startup so each test's received() starts empty.
        CDAndroidNativeCalls.take();
    }

    @After
    public void tearDown() {
        CDEmbeddedVideoView.closeEmbeddedVideo();
        // Runs the removal that closeEmbeddedVideo posts before the next test begins.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything due by then, including
        // the shadow player's timed events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Registers a clip with the device's media player and asks for it the way the engine does. */
    private void play(String url, MediaInfo clip) {
        play(url, clip, new Bundle());
    }

    private void play(String url, MediaInfo clip, Bundle extras) {
        // A null clip registers nothing, for tests that register under another data source or
        // reuse one already known.
        if (clip != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), clip);
        }
        extras.putString("url", url);
        // Origin 0,0 with a 1920x1080 frame; the fragment is added through the looper, hence
        // idle(0) next.
        CDEmbeddedVideoView.createVideo(loader, extras, 0, 0, 1920, 1080);
        idle(0);
    }

    private Fragment videoFragment() {
        return loader.getSupportFragmentManager().findFragmentById(R.id.current_view);
    }

    /**
     * The first direct child of the fragment's root of the given type; fails with an
     * AssertionError instead of answering null.
     */
    private static <T extends View> T child(Fragment fragment, Class<T> type) {
        ViewGroup layout = (ViewGroup) fragment.getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each delivery as "56 isOpen=N" or "77 action=N", in arrival order. */
    private static List<String> received() {
        List<String> lines = new ArrayList<String>();
        for (CDAndroidNativeCalls.Delivery delivery : CDAndroidNativeCalls.take()) {
            // Deliveries with id 56 carry isOpen and every other id is read as an action.
            String key = delivery.id == 56 ? "isOpen" : "action";
            lines.add(delivery.id + " " + key + "=" + ((Bundle) delivery.value).getInt(key));
        }
        return lines;
    }

    @Test
    public void aVideoPlaysToItsEndAndCloses() {
        // A 5000 ms clip that prepares after 100 ms.
        play(CLIP, new MediaInfo(5000, 100));
        assertTrue(videoFragment() instanceof CDEmbeddedVideoView);
        assertTrue(CDEmbeddedVideoView.isPlaying());
        idle(100);
        // Once prepared: opened (56 isOpen=1), then action 3.
        assertEquals(List.of("56 isOpen=1", "77 action=3"), received());

        idle(5000);
        // At the end action 8 comes first, then 56 isOpen=0 and action 7, and the fragment is
        // gone.
        assertEquals(List.of("77 action=8", "56 isOpen=0", "77 action=7"), received());
        assertNull(videoFragment());
        assertFalse(CDEmbeddedVideoView.isPlaying());
    }

    @Test
    public void theControlsActOnTheRunningVideo() {
        // With no video both getters answer -1, unlike GLVideoView, whose position before
        // preparation is 0.
        assertEquals(-1, CDEmbeddedVideoView.getDuration());
        assertEquals(-1, CDEmbeddedVideoView.getPosition());

        play(CLIP, new MediaInfo(10000, 100));
        idle(100);
        assertEquals(10000, CDEmbeddedVideoView.getDuration());
        CDEmbeddedVideoView.seek(4000);
        idle(0);
        // The seek lands exactly on 4000 once the looper runs.
        assertEquals(4000, CDEmbeddedVideoView.getPosition());
        CDEmbeddedVideoView.pause();
        idle(1000);
        // Paused: a second passes and the position stays.
        assertEquals(4000, CDEmbeddedVideoView.getPosition());
        CDEmbeddedVideoView.play();
        idle(1000);
        // Playing again: 1000 ms of idle adds exactly 1000.
        assertEquals(5000, CDEmbeddedVideoView.getPosition());
    }

    @Test
    public void aStartOffsetIsAppliedInSeconds() {
        Bundle extras = new Bundle();
        // startAt is in seconds: 4 becomes 4000 ms once the clip prepares.
        extras.putInt("startAt", 4);
        play(CLIP, new MediaInfo(10000, 100), extras);
        idle(100);
        assertEquals(4000, CDEmbeddedVideoView.getPosition());
    }

    private void playAd(String impressionURL) {
        // Passed in order as ad type, name and placement, then a deep link, the impression URL and
        // a flag; assertReward checks the first three in the delivered bundle.
        CDEmbeddedVideoView.setAdPlacementName("rewarded", "halftime", "lobby", "game://store", impressionURL, true);
        play(CLIP, new MediaInfo(3000, 100));
        // 3200 ms covers the 100 ms preparation plus the 3000 ms clip, so the ad has finished.
        idle(3200);
    }

    private static void assertReward(Bundle reward, boolean screenClicked, boolean deepLink) {
        assertEquals(CDEmbeddedVideoView.ANDROID_CD_ADS_ACTION_REWARD, reward.getInt("action"));
        assertEquals(screenClicked, reward.getBoolean("screenClicked"));
        assertEquals(deepLink, reward.getBoolean("deepLink"));
        assertEquals("halftime", reward.getString("name"));
        assertEquals("rewarded", reward.getString("adTypeName"));
        assertEquals("lobby", reward.getString("placementName"));
    }

    @Test
    public void anAdPingsItsImpressionAndRewardsTheCloseButton() throws Exception {
        final CountDownLatch pinged = new CountDownLatch(1);
        // A local server on a free port answers the impression request, and the latch lets the
        // test wait until it arrives.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/impression", exchange -> {
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            pinged.countDown();
        });
        server.start();
        try {
            playAd("http://127.0.0.1:" + server.getAddress().getPort() + "/impression");
            assertTrue(pinged.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so a failed wait does not leave the port bound.
            server.stop(0);
        }
        // Unlike a plain video, the finished ad stays open: none of the end-of-video deliveries
        // appear.
        assertEquals(List.of("56 isOpen=1", "77 action=3"), received());

        ImageButton close = child(videoFragment(), ImageButton.class);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The close button sends the finished action, then a reward with screenClicked and
        // deepLink both false, and playback stops.
        close.performClick();
        List<CDAndroidNativeCalls.Delivery> deliveries = CDAndroidNativeCalls.take();
        assertEquals(2, deliveries.size());
        assertEquals(CDEmbeddedVideoView.ANDROID_CD_ADS_ACTION_FINISHED, ((Bundle) deliveries.get(0).value).getInt("action"));
        assertReward((Bundle) deliveries.get(1).value, false, false);
        assertFalse(CDEmbeddedVideoView.isPlaying());
    }

    @Test
    public void aTouchOnAFinishedAdRewardsWithItsDeepLink() {
        // Empty, since no server listens in this test.
        playAd("");
        CDAndroidNativeCalls.take();
        GLVideoView video = child(videoFragment(), GLVideoView.class);
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN on the finished video counts as a screen click, and the reward then
        // carries the deep link.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        List<CDAndroidNativeCalls.Delivery> deliveries = CDAndroidNativeCalls.take();
        assertEquals(2, deliveries.size());
        assertEquals(CDEmbeddedVideoView.ANDROID_CD_ADS_ACTION_FINISHED, ((Bundle) deliveries.get(0).value).getInt("action"));
        Bundle reward = (Bundle) deliveries.get(1).value;
        assertReward(reward, true, true);
        assertEquals("game://store", reward.getString("deeplinkURL"));
    }

    @Test
    public void aPlaybackErrorHidesTheVideoAndFails() {
        MediaInfo clip = new MediaInfo(5000, 100);
        // An error scheduled 1000 ms into the clip; idling 1200 ms covers the 100 ms preparation
        // plus that offset.
        clip.scheduleErrorAtOffset(1000, 1, -1004);
        play(CLIP, clip);
        idle(1200);
        // The failure shows as action 6 and the video view turns GONE, with no close delivery.
        assertEquals(List.of("56 isOpen=1", "77 action=3", "77 action=6"), received());
        assertEquals(View.GONE, child(videoFragment(), GLVideoView.class).getVisibility());
    }

    @Test
    public void closeEmbeddedVideoRemovesTheVideo() {
        play(CLIP, new MediaInfo(5000, 100));
        CDAndroidNativeCalls.take();
        CDEmbeddedVideoView.closeEmbeddedVideo();
        idle(0);
        assertNull(videoFragment());
        // Closing reports only 56 isOpen=0, and the position getter goes back to -1.
        assertEquals(List.of("56 isOpen=0"), received());
        assertEquals(-1, CDEmbeddedVideoView.getPosition());
    }

    @Test
    public void chaptersAreKeptInMilliseconds() throws Exception {
        // The second argument is a start in seconds: 90000 ms lies after the start at 60 and
        // before the one at 120, so the current chapter is index 1.
        CDEmbeddedVideoView.addChapter("tip-off", 0, 60);
        CDEmbeddedVideoView.addChapter("second half", 60, 60);
        CDEmbeddedVideoView.addChapter("overtime", 120, 60);
        play(CLIP, new MediaInfo(180000, 100));
        idle(100);
        CDEmbeddedVideoView.seek(90000);
        idle(0);
        // getCurrentChapter is private, so it is called by reflection on the fragment.
        Method currentChapter = CDEmbeddedVideoView.class.getDeclaredMethod("getCurrentChapter");
        currentChapter.setAccessible(true);
        assertEquals(1, currentChapter.invoke(videoFragment()));
    }

    @Test
    public void setVideoPathToURLFalseOpensALocalFile() {
        String path = "/sdcard/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new MediaInfo(5000, 100));
        play(path, null);
        idle(100);
        // In URL mode the bare path is used as is, finds no media and fails with action 6.
        assertEquals(List.of("56 isOpen=1", "77 action=6"), received());

        // In file mode the same path becomes a file URI, which finds the media and plays.
        CDEmbeddedVideoView.setVideoPathToURL(false);
        play(path, null);
        idle(100);
        assertEquals(List.of("56 isOpen=1", "77 action=3"), received());
    }

    @Test
    public void theEnginesTextureGoesToTheNextVideoOnly() {
        CDSurfaceTexture texture = new CDSurfaceTexture(7);
        CDEmbeddedVideoView.setSurfaceTexture(texture);
        assertSame(texture, CDEmbeddedVideoView.getSurfaceTexture());
        play(CLIP, new MediaInfo(5000, 100));
        // The texture is handed to the video being created and not kept for later ones.
        assertNull(CDEmbeddedVideoView.getSurfaceTexture());
    }

    @Test
    public void thePositionSurvivesPauseResumeAndRecreation() {
        play(CLIP, new MediaInfo(10000, 100));
        // 3100 ms is the 100 ms preparation plus 3000 ms of playing.
        idle(3100);
        int position = CDEmbeddedVideoView.getPosition();
        assertTrue(position > 2000);
        controller.pause();
        CDEmbeddedVideoView.seek(0);
        controller.resume();
        idle(0);
        // A seek while paused is undone by resume, which goes back to the position saved at pause.
        assertEquals(position, CDEmbeddedVideoView.getPosition());

        // Back from the background, the same video goes on where it was, with one close button.
        CDAndroidNativeCalls.take();
        // A full stop and start keeps the same video: no open or close delivery, time goes on from
        // the saved position, and the view still holds one close button.
        controller.pause().stop();
        controller.start().resume();
        idle(1000);
        assertEquals(List.of(), received());
        assertEquals(position + 1000, CDEmbeddedVideoView.getPosition());
        int buttons = 0;
        ViewGroup layout = (ViewGroup) videoFragment().getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            buttons += layout.getChildAt(i) instanceof ImageButton ? 1 : 0;
        }
        assertEquals(1, buttons);
        position = CDEmbeddedVideoView.getPosition();

        controller.recreate();
        // recreate destroys the old activity, so loader must point at the controller's new one.
        loader = controller.get();
        idle(100);
        int restored = child(videoFragment(), GLVideoView.class).getCurrentPosition();
        assertTrue(restored + " after " + position, Math.abs(restored - position) < 50);
        // The engine's next video replaces the restored one, on the new activity.
        play(CLIP, null);
    }
}
