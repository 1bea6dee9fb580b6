/*
 * Plays one embedded video at a time in a fragment laid over the host activity's current view, and
 * reports its progress to native code through CDAndroidNativeCalls.deliverBundle. Callers set
 * static state first (chapters, surface texture, ad details, source mode), then call createVideo,
 * which removes any earlier fragment and adds a new one on the UI thread. The static play, pause,
 * seek and query calls reach that fragment through mInstance under mLock. When the video ends, it
 * either closes itself at once or, once ad details are set, waits for a tap and reports finish and
 * reward events.
 */
package com.dorralio.mynba2k23;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Most state is static, so a new fragment picks up the ad details, source mode and surface texture
 * set before it. mInstance points at the fragment most recently added by createVideo.
 */
public class CDEmbeddedVideoView extends Fragment  {
    /**
     * createVideo stores this under the ACTION argument; onStart wires playback only when the
     * argument equals it.
     */
    private static final String ACTION_PLAY = "com.dorralio.mynba2k23.video.PLAY";
    private static final String TAG = CDEmbeddedVideoView.class.getSimpleName();
    /**
     * Created in onCreateView; the static controls skip their work while it is still null.
     */
    private GLVideoView videoView = null;
    private int duration = 0;
    private boolean hasDuration = false;
    /**
     * Position read back from saved state in onViewStateRestored, also copied into
     * mCurrentPosition.
     */
    private int position = 0;
    /**
     * Created on the first onStart; being non-null marks that setup already ran, so later onStart
     * calls only resume.
     */
    private ImageButton mCrossButton = null;
    /**
     * Set when playback completes and cleared when the finish is handled; while set, touches on
     * the video trigger the finish events and onStart does not restart playback.
     */
    private boolean mAdFinished = false;

    private static final boolean DEBUG = true;
    /**
     * Handed to each new player in onCreateView; the first onStart then resets both this field and
     * the player's texture to null.
     */
    private static CDSurfaceTexture mSurfaceTexture = null;
    /**
     * Parallel lists indexed by chapter number; addChapter appends to all three so their sizes
     * stay equal, and times are kept in milliseconds.
     */
    private static List<String> chapterTitles = new ArrayList<String>();
    private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
    private static List<Integer> chapterDurations = new ArrayList<Integer>();
    /**
     * Position in milliseconds that onResume seeks to: the startAt offset at creation, the
     * restored position after recreation, or the position read in onPause.
     */
    private int mCurrentPosition = 0;
    /**
     * Static root of the fragment's views; onStart adds the close button to it.
     */
    private static RelativeLayout mLayout = null;
    private ProgressBar mProgressBar = null;
    private View mBlackView = null;
    /**
     * Host activity from the last createVideo call, used for fragment transactions and UI-thread
     * work.
     */
    private static StaticLibLoader mParentActivity = null;
    private static CDEmbeddedVideoView mInstance = null;
    /**
     * Guards reads and writes of mInstance and mParentActivity in the static entry points.
     */
    private static Object mLock = new Object();
    /**
     * When true, completion waits for a tap and reports finish and reward events, and the
     * impression URL is pinged on prepare; when false, completion closes the video at once.
     * setAdPlacementName turns it on.
     */
    private static boolean bUseNewCode = false;
    private static String mPlacementName = null;
    private static String mAdName = null;
    private static String mDeepLinkURL = null;
    private static String mAdTypeName = null;
    /**
     * When false, onCreateView switches the new player to a local file before onStart sets the
     * path.
     */
    private static boolean mFromURL = true;
    /**
     * True from the first onStart until the finish is handled; isPlaying reports it, and onStart
     * uses it to decide whether to restart after a stop.
     */
    private static boolean bVideoIsPlaying = false;
    private static String mImpressionURL = null;

    /**
     * Values sent under the action key of bundles delivered with id 77.
     */
    public static final int ANDROID_CD_REWARDED_AD_AVAILABILITY_CHANGE = 1;
    public static final int ANDROID_CD_ADS_PLACEMENT_AVAILABLE = 2;
    public static final int ANDROID_CD_ADS_ACTION_STARTED = 3;
    public static final int ANDROID_CD_ADS_ACTION_FINISHED = 4;
    public static final int ANDROID_CD_ADS_ACTION_REWARD = 5;
    public static final int ANDROID_CD_ADS_ACTION_FAILED = 6;
    public static final int ANDROID_NON_CD_ADS_ACTION_FINISHED = 7;
    public static final int ANDROID_NON_CD_ADS_ACTION_READY_TO_FINISH = 8;

    /**
     * Width and height passed to createVideo; the close button is sized to a tenth of each.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Activity mActualParentActivity = null;

    public static boolean isPlaying() { return bVideoIsPlaying; }

    /**
     * Empties the three chapter lists together so they stay aligned.
     */
    public static void clearChapters() {
        if(DEBUG) Log.d(TAG, "clearChapters()");
        chapterTitles.clear();
        chapterStartTimes.clear();
        chapterDurations.clear();
    }
    /**
     * Takes start and duration in seconds and stores milliseconds, so a chapter at 90 s is kept as
     * 90000; values above about 2147483 seconds overflow int.
     */
    public static void addChapter(String title, int start, int duration) {
        if(DEBUG) Log.d(TAG, "addChapter(\"" + title + "\", " + start + ", " + duration + ")");
        chapterTitles.add(title);
        chapterStartTimes.add(start * 1000);
        chapterDurations.add(duration * 1000);
    }
    /**
     * Replaces any current video with a new fragment. The old one is removed under mLock before
     * the new one is queued on the UI thread, so mInstance stays null until the queued runnable
     * publishes the new fragment, and static controls called before then do nothing. The caller's
     * extras become the fragment's arguments, so they must also carry url and may carry startAt in
     * seconds.
     */
    public static void createVideo(final Activity activity, final Bundle extras, final int posX, final int posY, final int width, final int height) {
        if(DEBUG) Log.d(TAG, "createVideo()");
        if(activity instanceof StaticLibLoader == true) {
            final StaticLibLoader fragParentActivity = (StaticLibLoader) activity;
            synchronized(mLock) {
                mParentActivity = fragParentActivity;
                internalCloseEmbeddedVideoView();
            }
            // The fragment needs a ViewGroup container: the current view is used if it is one,
            // otherwise its parent, and nothing is created if neither is.
            View tempView = fragParentActivity.getCurrentView();
            View view;
            if(tempView instanceof ViewGroup == true) {
                view = tempView;
            } else {
                view = (View) tempView.getParent();
                if(view instanceof ViewGroup == false) {
                    if(DEBUG) Log.d(TAG, "playVideo() - no current view or its parent is a viewgroup");
                    return;
                }
            }
            final View parentView = view;
            mParentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FragmentManager fragmentManager = fragParentActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    CDEmbeddedVideoView newFrag = new CDEmbeddedVideoView();
                    // These keys go into the caller's own bundle object, which is then set as the
                    // arguments.
                    extras.putString("ACTION", ACTION_PLAY);
                    extras.putInt("posX", posX);
                    extras.putInt("posY", posY);
                    extras.putInt("width", width);
                    extras.putInt("height", height);
                    newFrag.setArguments(extras);
                    // The container is looked up by the parent view's id, so that view needs an id
                    // the fragment manager can resolve.
                    ft.add(parentView.getId(), newFrag, null);
                    ft.commit();
                    // commit only schedules the transaction, so the fragment's views may not exist
                    // yet when mInstance is published; the static controls check videoView for
                    // that reason.
                    synchronized(mLock) {
                        mInstance = newFrag;
                    }
                }
            });
        } else {
            if(DEBUG) Log.d(TAG, "playVideo() - parentActivity isn't a StaticLibLoader, this shouldn't be!");
        }
    }
    public static CDSurfaceTexture getSurfaceTexture() {
        if(DEBUG) Log.d(TAG, "getSurfaceTexture()");
        return(mSurfaceTexture);
    }
    /**
     * Only stores the texture; it reaches a player when the next fragment runs onCreateView.
     */
    public static void setSurfaceTexture(CDSurfaceTexture surfaceTexture) {
        if(DEBUG && surfaceTexture != null) Log.d(TAG, "setSurfaceTexture(" + surfaceTexture.toString() + ")");
        if(DEBUG && surfaceTexture == null) Log.d(TAG, "setSurfaceTexture(null)");
        mSurfaceTexture = surfaceTexture;
    }
    /**
     * Removes the current fragment and sends isOpen 0 with id 56, the counterpart of the isOpen 1
     * sent in onStart. Nothing happens if no activity was ever set. runOnUiThread runs the work at
     * once on the UI thread and queues it from any other thread.
     */
    public static void closeEmbeddedVideo() {
        if(DEBUG) Log.d(TAG, "closeEmbeddedVideo()");
        synchronized(mLock) {
            if(mParentActivity != null) {
                mParentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        internalCloseEmbeddedVideoView();
                        final Bundle bundle = new Bundle();
                        bundle.putInt("isOpen", 0);
                        CDAndroidNativeCalls.deliverBundle(56, bundle);
                    }
                });
            }
        }
    }
    /**
     * createVideo calls this under mLock; closeEmbeddedVideo calls it on the UI thread. Clearing
     * mInstance makes the static controls no-ops until the next fragment is published.
     */
    private static void internalCloseEmbeddedVideoView() {
        if(mParentActivity != null) {
            if (mInstance != null) {
                FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(mInstance);
                ft.commit();
                mInstance = null;
            }
        }
    }
    /**
     * Passes the position straight to the player, in the same units getPosition returns; with no
     * fragment or no built view it does nothing.
     */
    public static void seek(int position) {
        if(DEBUG) Log.d(TAG, "setPosition(" + position + ")");
        synchronized(mLock) {
            if(mInstance != null) {
                if(mInstance.videoView != null) {
                    mInstance.videoView.seekTo(position);
                }
            }
        }
    }
    public static void setPlacementName(String name) {
        Log.d(TAG, "$$$ Setting placement Name : " + name + " $$$");
        mPlacementName = name;
    }
    /**
     * Sets the completion mode directly, without touching the ad details that setAdPlacementName
     * stores.
     */
    public static void setToPlayNewPlayer(boolean bNewPlayer) {
        Log.d(TAG, "$$$ Set new player to " + bNewPlayer + " $$$");
        bUseNewCode = bNewPlayer;
    }
    /**
     * Stores the ad details read by the prepare, touch and completion handlers, and turns on the
     * mode that waits for a tap and reports rewards. The fields are static, so they also apply to
     * a video that is already playing.
     */
    public static void setAdPlacementName(String adTypeName, String adName, String placementName, String deepLinkURL, String impressionURL, boolean bFromURL) {
        Log.d(TAG, "$$$ Setting Ad Name : " + adName + ", plaement Name : " + placementName + ", deeplink URL : " + deepLinkURL + ", impression URL : " + impressionURL);
        bUseNewCode = true;

        mAdTypeName = adTypeName;
        mAdName = adName;
        mPlacementName = placementName;
        mDeepLinkURL = deepLinkURL;
        mFromURL = bFromURL;
        mImpressionURL = impressionURL;
    }
    /**
     * The argument is stored in mFromURL as given: false makes the next onCreateView call
     * setPlayLocalFile, true leaves the player's source mode unchanged.
     */
    public static void setVideoPathToURL(boolean bToLocal) {
        Log.d(TAG, "$$$ setVideoPathToURL(" + bToLocal + ") $$$");
        mFromURL = bToLocal;
    }

    /**
     * Acts on the current fragment only; with none, or before its view is built, it does nothing.
     */
    public static void pause() {
        if(DEBUG) Log.d(TAG, "pause()");
        synchronized(mLock) {
            if(mInstance != null) {
                if(mInstance.videoView != null) {
                    mInstance.videoView.pause();
                }
            }
        }
    }
    /**
     * Same conditions as pause; playback here resumes the existing player rather than reloading
     * the source.
     */
    public static void play() {
        Log.d(TAG, "$$$ CDEmbededVideoView.play() $$$");
        synchronized(mLock) {
            if(mInstance != null) {
                if(mInstance.videoView != null) {
                    Log.d(TAG, "$$$ mInstance is not null and mInstance.videoView is not null!! $$$");
                    mInstance.videoView.start();
                }
            }
        }
    }
    /**
     * Returns the index of the last chapter whose start is strictly before the current position,
     * or -1 if there is none or no player. The scan stops at the first start not yet passed, so
     * chapters must be added in ascending order. With starts 0, 30000 and 60000 at position 45000
     * it returns 1; at position 0 it returns -1 because 0 is not greater than 0.
     */
    private int getCurrentChapter() {
        if(DEBUG) Log.d(TAG, "getCurrentChapter()");
        int currentChapter = -1;
        if(videoView != null) {
            int currentPosition = videoView.getCurrentPosition();
            for(int i = 0; i < chapterStartTimes.size(); ++i) {
                if(currentPosition > chapterStartTimes.get(i)) {
                    currentChapter = i;
                } else {
                    break;
                }
            }
        }
        return(currentChapter);
    }
    /**
     * Returns -1 when there is no fragment or its player is not built yet, otherwise the player's
     * own duration.
     */
    public static int getDuration() {
        int duration = -1;
        synchronized(mLock) {
            if(mInstance != null) {
                if(mInstance.videoView != null) {
                    duration = mInstance.videoView.getDuration();
                }
            }
        }
        if(DEBUG) Log.d(TAG, "getDuration() = " + duration);
        return(duration);
    }
    /**
     * Returns -1 under the same conditions as getDuration, otherwise the player's current
     * position.
     */
    public static int getPosition() {
        int position = -1;
        synchronized(mLock) {
            if(mInstance != null) {
                if(mInstance.videoView != null) {
                    position = mInstance.videoView.getCurrentPosition();
                }
            }
        }
        if(DEBUG) Log.d(TAG, "getPosition() = " + position);
        return(position);
    }
    /**
     * Builds a RelativeLayout holding a black backing view, the centred player and a hidden
     * progress bar, added in that order so later views draw above earlier ones.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG, "onCreateView");
        final FragmentActivity activity = getActivity();
        videoView = new GLVideoView(activity);
        mBlackView = new View(activity);
        videoView.setZOrderOnTop(true);
        videoView.setZOrderMediaOverlay(true);
        if (mFromURL == false) {
            videoView.setPlayLocalFile();
        }

        // Gives the player whatever texture was set statically; the first onStart replaces it with
        // null.
        videoView.setSurfaceTexture(mSurfaceTexture);
        Bundle args = getArguments();

        args.getInt("posX", -1);
        args.getInt("posY", -1);
        // Only width and height are kept from the position and size arguments; they size the close
        // button in onStart.
        mScreenWidth = args.getInt("width", -1);
        mScreenHeight = args.getInt("height", -1);
        // The start offset comes in seconds; onResume seeks to it unless a saved position replaces it.
        mCurrentPosition = args.getInt("startAt") * 1000;
        RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tempParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mProgressBar = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams tempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tempParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setVisibility(View.GONE);

        mLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams tempParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBlackView.setBackgroundColor(Color.BLACK);
        // Aligning to both top and bottom stretches the black view over the layout's full height
        // behind the player.
        tempParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tempParams3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.addView(mBlackView, tempParams3);
        mLayout.addView(videoView, tempParams);

        mLayout.addView(mProgressBar, tempParams2);

        return(mLayout);
    }
    /**
     * On the first start, it clears the surface texture, adds a hidden close button, shows the
     * progress bar, sets the source and registers the prepare, error, touch and completion
     * listeners. Playback begins only in onPrepared.
     */
    @Override
    public void onStart() {
        if(DEBUG) Log.d(TAG, "onStart()");
        super.onStart();
        if(videoView != null && mCrossButton != null) {
            // A start after a stop, as on the return from the background, keeps this video and its
            // close button, and a video that was playing goes on.
            if(bVideoIsPlaying && !mAdFinished) videoView.start();
            return;
        }
        if(videoView != null) {
            if(DEBUG) Log.i(TAG, "Found videoView");
            bVideoIsPlaying = true;

            // Resets the shared texture, so a later fragment gets none unless setSurfaceTexture is
            // called again.
            mSurfaceTexture = null;
            videoView.setSurfaceTexture(mSurfaceTexture);
            mCrossButton = new ImageButton((Activity)videoView.getContext());
            // The image is looked up by name at run time; getIdentifier returns 0 if no mipmap of
            // that name exists.
            mCrossButton.setImageResource(getContext().getResources().getIdentifier("xmark", "mipmap", getContext().getPackageName()));
            mCrossButton.setVisibility(View.GONE);
            mCrossButton.setBackgroundColor(Color.TRANSPARENT);
            // A tenth of the size passed to createVideo: for 1920 by 1080 the button is 192 by 108
            // pixels. With no layout rules it sits at the top left of the layout.
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int)(mScreenWidth * 0.1), (int)(mScreenHeight * 0.1));
            mLayout.addView(mCrossButton, buttonParams);
            mProgressBar.setVisibility(View.VISIBLE);

            Bundle args = getArguments();
            String action = args.getString("ACTION");
            {
                // The focused window view is painted black while the video loads and turned
                // transparent again in onPrepared.
                if (getActivity().getWindow().getCurrentFocus() != null) {
                    getActivity().getWindow().getCurrentFocus().setBackgroundColor(Color.BLACK);
                }
            }

            if(action.equals(ACTION_PLAY) == true) {
                String theURL = args.getString("url");
                // startAt is only logged here; the seek to it happens in onResume through
                // mCurrentPosition.
                int start = args.getInt("startAt");
                if(DEBUG) Log.i(TAG, "Playing video " + theURL + " at " + (start * 1000) + "ms");
                videoView.setVideoPath(theURL);
                mBlackView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                mLayout.bringToFront();
                {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("isOpen", 1);
                    // Sends isOpen 1 with id 56; closeEmbeddedVideo sends the matching isOpen 0.
                    CDAndroidNativeCalls.deliverBundle(56, bundle);
                }

                // Runs once the source is ready: it hides the spinner, starts playback and reports
                // ANDROID_CD_ADS_ACTION_STARTED with id 77.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        Log.d(TAG, "$$$ So this video duration is : " + (CDEmbeddedVideoView.getDuration()) + "s $$$");
                        mProgressBar.setVisibility(View.GONE);
                        videoView.start();
                        if (getActivity().getWindow().getCurrentFocus() != null) {
                            getActivity().getWindow().getCurrentFocus().setBackgroundColor(Color.TRANSPARENT);
                        }
                        {
                            final Bundle bundle = new Bundle();
                            bundle.putInt("action", ANDROID_CD_ADS_ACTION_STARTED);
                            CDAndroidNativeCalls.deliverBundle(77, bundle);
                        }

                        // Only in the mode set by setAdPlacementName, and only for a non-empty
                        // URL.
                        if (bUseNewCode == true && mImpressionURL != null && mImpressionURL.length() > 0) {
                            // Ping the impression URL off the UI thread
                            Thread thread = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HttpURLConnection connection = null;
                                    try
                                    {
                                        // The static field is read when the thread runs, so it
                                        // uses the URL set at that moment. Reading the response
                                        // code sends the request and waits for the reply; the body
                                        // is not read, errors are only printed, and an opened
                                        // connection is always closed.
                                        URL url = new URL(mImpressionURL);
                                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                                        int responseCode = connection.getResponseCode();
                                        Log.d(TAG, "Response Code : " + responseCode);

                                        Log.d(TAG, "Trying HttpURLConnection with url : " + mImpressionURL);
                                    }
                                    catch (MalformedURLException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        }
                    }
                });
                // Hides the player and its backing views and reports ANDROID_CD_ADS_ACTION_FAILED,
                // then returns true to report the error as handled. The fragment stays attached.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        Log.e(TAG, "$$$ VideoView.setOnErrorListener() is called. Video is onError = " + what + ", extra = " + extra);

                        mProgressBar.setVisibility(View.GONE);
                        mBlackView.setVisibility(View.GONE);
                        videoView.setVisibility(View.GONE);

                        final Bundle bundle = new Bundle();
                        bundle.putInt("action", ANDROID_CD_ADS_ACTION_FAILED);
                        CDAndroidNativeCalls.deliverBundle(77, bundle);

                        return(true);
                    }
                });

                // Consumes every touch on the player but acts only after completion. In ad mode it
                // reports finished, then reward with screenClicked true and deepLink true exactly
                // when a deep link URL is set. In either mode it then hides the black view and
                // clears both flags, so later touches do nothing.
                videoView.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (mAdFinished == true) {
                            if (bUseNewCode == true) {
                                {
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("action", ANDROID_CD_ADS_ACTION_FINISHED);
                                    CDAndroidNativeCalls.deliverBundle(77, bundle);
                                }
                                boolean deepLink = false;
                                if (mDeepLinkURL == null) {
                                    deepLink = false;
                                } else {
                                    deepLink = true;
                                }
                                {
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("action", ANDROID_CD_ADS_ACTION_REWARD);
                                    bundle.putBoolean("deepLink", deepLink);
                                    bundle.putBoolean("screenClicked", true);
                                    bundle.putString("name", mAdName);
                                    bundle.putString("adTypeName", mAdTypeName);
                                    bundle.putString("placementName", mPlacementName);
                                    bundle.putString("deeplinkURL", mDeepLinkURL);
                                    CDAndroidNativeCalls.deliverBundle(77, bundle);
                                }
                            }

                            mBlackView.setVisibility(View.GONE);
                            mAdFinished = false;
                            bVideoIsPlaying = false;
                        }
                        return true;
                    }
                });

                // Marks the video finished, then picks the ending by bUseNewCode.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mAdFinished = true;
                        Log.d(TAG, "$$$ VideoView.setOnCompletionListener() is called. Video is completed and bUseNewCode = " + bUseNewCode + " mPlacementName = " + mPlacementName);
                        // Without ad details the video ends by itself: READY_TO_FINISH is sent,
                        // the flags are cleared, closeEmbeddedVideo removes the fragment and sends
                        // isOpen 0, and ANDROID_NON_CD_ADS_ACTION_FINISHED follows. If the removal
                        // is queued for the UI thread, that bundle can arrive before it runs.
                        if (bUseNewCode == false) {
                            {
                                final Bundle bundle = new Bundle();
                                bundle.putInt("action", ANDROID_NON_CD_ADS_ACTION_READY_TO_FINISH);
                                CDAndroidNativeCalls.deliverBundle(77, bundle);
                            }
                            mBlackView.setVisibility(View.GONE);
                            mAdFinished = false;
                            bVideoIsPlaying = false;

                            closeEmbeddedVideo();
                            {
                                final Bundle bundle = new Bundle();
                                bundle.putInt("action", ANDROID_NON_CD_ADS_ACTION_FINISHED);
                                CDAndroidNativeCalls.deliverBundle(77, bundle);
                            }
                        } else {
                            // With ad details, the close button appears; a click reports finished,
                            // then reward with deepLink and screenClicked false and no
                            // deeplinkURL, and clears the flags. The fragment stays attached here.
                            mCrossButton.setVisibility(View.VISIBLE);
                            mCrossButton.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    {
                                        final Bundle bundle = new Bundle();
                                        bundle.putInt("action", ANDROID_CD_ADS_ACTION_FINISHED);
                                        CDAndroidNativeCalls.deliverBundle(77, bundle);
                                    }
                                    {
                                        final Bundle bundle = new Bundle();
                                        bundle.putInt("action", ANDROID_CD_ADS_ACTION_REWARD);
                                        bundle.putBoolean("deepLink", false);
                                        bundle.putBoolean("screenClicked", false);
                                        bundle.putString("name", mAdName);
                                        bundle.putString("adTypeName", mAdTypeName);
                                        bundle.putString("placementName", mPlacementName);
                                        CDAndroidNativeCalls.deliverBundle(77, bundle);
                                    }

                                    mBlackView.setVisibility(View.GONE);
                                    mAdFinished = false;
                                    bVideoIsPlaying = false;
                                }
                            });
                        }
                    }
                });

            }
        } else {
            if(DEBUG) Log.e(TAG, "DID NOT find videoView");
        }
    }
    /**
     * Stores the player position under Position and pauses; onViewStateRestored reads it back when
     * the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        if(DEBUG) Log.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(state);
        if(state != null) {
            state.putInt("Position", videoView.getCurrentPosition());
            if(DEBUG) Log.d(TAG, "Position = " + videoView.getCurrentPosition());
            videoView.pause();
        }
    }
    /**
     * A missing key yields 0. The position is copied into mCurrentPosition, so the later seek in
     * onResume lands there too instead of on the startAt offset.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            position = savedInstanceState.getInt("Position");
            mCurrentPosition = position;
            if(DEBUG) Log.d(TAG, "Position = " + position);
            videoView.seekTo(position);
        }
    }
    @Override
    public void onResume() {
        if(DEBUG) Log.d(TAG, "onResume()");
        super.onResume();
        if(DEBUG) Log.d(TAG, "mCurrentPosition = " + mCurrentPosition);

        // This runs after onViewStateRestored, so this seek takes precedence. It goes to the
        // restored position in a recreated fragment, and to the startAt offset in a new one.
        videoView.seekTo(mCurrentPosition);
    }
    /**
     * Saves the position before pausing so the next onResume returns there; paused at 12000, for
     * example, the resume seeks to 12000.
     */
    @Override
    public void onPause() {
        if(DEBUG) Log.d(TAG, "onPause()");
        super.onPause();

        mCurrentPosition = videoView.getCurrentPosition();
        if(DEBUG) Log.d(TAG, "mCurrentPosition = " + mCurrentPosition);
        videoView.pause();
    }
}
