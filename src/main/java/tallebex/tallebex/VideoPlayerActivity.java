/*
 * Plays video full screen through a MediaPlayer drawn on a resizable surface, using either one URI
 * from the launching intent or a serialized list of items with a starting index. onCreate resolves
 * the URI and registers the surface callback, surfaceCreated calls startPlayback to build the
 * player and the controller, and onPrepared sizes the surface, sets the orientation, starts
 * playback and may offer to resume. When a video finishes, onCompletion calls playNext, which
 * calls prepareCurrent and then startPlayback again. The activity is the controller's
 * PlayerControl, so the controller drives the player through the overridden methods, and the
 * nested listeners read the public mediaPlayer, controller, tracks and trackDialog fields.
 * Positions are saved per item id through PlaybackPrefs when leaving with back and when advancing.
 */
package tallebex.tallebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tallebex.tallebex.Utils.GestureHandler;
import tallebex.tallebex.Utils.UriHelper;
import tallebex.tallebex.VideoPlayer.ResizeSurfaceView;
import tallebex.tallebex.VideoPlayer.VideoControllerView;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.VideoItem;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, VideoControllerView.PlayerControl {
    /**
     * Null before the first startPlayback and after releasePlayer or onBackPressed, which is why
     * most PlayerControl methods check it first.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Created once by the first startPlayback and reused with reset afterwards; onBackPressed sets
     * it to null so that surfaceDestroyed releases the player instead of pausing it.
     */
    public VideoControllerView controller;
    private View container;
    private View loadingView;
    ResizeSurfaceView surfaceView;
    /**
     * Set only in onPrepared; a value of zero or less makes onVideoSizeChanged and
     * onConfigurationChanged skip resizing.
     */
    private int videoHeight;
    private int videoWidth;
    private boolean completed;
    private Uri currentUri;
    private String currentPath;
    private String currentTitle;
    /**
     * Position in videos of the item playing; playNext briefly sets it to -1 while wrapping.
     */
    public int currentIndex;

    public AlertDialog trackDialog;

    /**
     * Filled outside this class; AudioTrackClickListener maps a dialog row position to an entry
     * here.
     */
    public ArrayList<TrackOption> tracks = new ArrayList<>();
    /**
     * Used by onConfigurationChanged and replaced by setScaleMode.
     */
    private String scaleMode = "Fit Screen";
    /**
     * Stays an empty list when the activity is opened with a plain URI, which turns off the resume
     * prompt and list navigation.
     */
    public List<VideoItem> videos = new ArrayList<>();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed here; taps reach the container's click listener, which shows or
        // hides the controller.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        // onRequestPermissionsResult explains a refusal of this request and offers to ask again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
        }

        // A "video_info" bundle carries the whole list and the index to start from; without it the
        // intent's data URI is played on its own.
        Bundle bundle = getIntent().getBundleExtra("video_info");
        if (bundle != null) {
            videos = (List<VideoItem>) bundle.getSerializable("video_list");
            currentIndex = bundle.getInt("video_index");
            currentPath = videos.get(currentIndex).path;
            currentTitle = videos.get(currentIndex).title;

            if (currentPath != null && !currentPath.isEmpty()) {
                currentUri = UriHelper.getUri(this, new File(currentPath));
            } else {
                finish();
            }
        } else {
            currentUri = getIntent().getData();
        }

        surfaceView = (ResizeSurfaceView) findViewById(R.id.videoSurface);
        container = findViewById(R.id.video_container);
        loadingView = findViewById(R.id.loading);
        surfaceView.getHolder().addCallback(this);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // controller is only assigned in startPlayback, which runs from surfaceCreated, so
                // a tap before the surface exists finds it null.
                controller.toggleVisibility();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the controller is locked, back is ignored and the activity stays open.
        if (controller == null || controller.locked) return;
        // The position is stored under the item's id so it can be offered again the next time that
        // item is opened.
        if (videos != null && currentIndex >= 0 && currentIndex < videos.size())
            PlaybackPrefs.savePosition(VideoPlayerActivity.this, this.mediaPlayer.getCurrentPosition(), videos.get(currentIndex).id + "");
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        // Clearing the controller makes the later surfaceDestroyed take the release branch.
        controller = null;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if onBackPressed or exit has already released the player.
        releasePlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void startPlayback() {
        // Any previous player is reset and released first, so each video gets a fresh MediaPlayer.
        releasePlayer();
        // Keeps the display awake while the activity shows playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        if (controller == null) {
            VideoControllerView.ControllerConfig config =
                    new VideoControllerView.ControllerConfig(this, this);
            config.videoTitle = currentTitle;
            config.surfaceView = surfaceView;
            config.canControlVolume = true;
            config.canControlBrightness = true;
            config.anchorView = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
            controller = new VideoControllerView(config);
        } else controller.reset();

        // The loading indicator stays visible until onPrepared hides it.
        loadingView.setVisibility(View.VISIBLE);

        try {
            mediaPlayer.setDataSource(this, currentUri);
            // prepare() runs synchronously on the calling thread; any failure from setDataSource
            // or prepare lands in the catch below.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(this);

        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            // A source that cannot be opened ends the activity with a short message.
            Toast.makeText(VideoPlayerActivity.this, "Can't play this video", Toast.LENGTH_SHORT).show();
            VideoPlayerActivity.this.finish();
        }
        mediaPlayer.setDisplay(surfaceView.getHolder());
    }

    // Saves the current position and moves on to the next video, wrapping around to the first one after the last
    public final void playNext() {
        if (videos == null || videos.isEmpty()) return;
        // The loop runs at most twice: the second pass happens only after a wrap to -1.
        while (true) {
            if (videos != null && currentIndex >= 0 && currentIndex < videos.size())
                PlaybackPrefs.savePosition(VideoPlayerActivity.this, this.mediaPlayer.getCurrentPosition(), videos.get(currentIndex).id + "");
            if (currentIndex + 1 < videos.size()) {
                currentIndex++;
            } else {
                // Example with 3 items at index 2: the position of item 2 is saved and the index
                // becomes -1; on the next pass the save is skipped because -1 is out of range, and
                // the index becomes 0.
                currentIndex = -1;
                continue;
            }
            prepareCurrent();
            return;
        }
    }

    /**
     * Marks the item at currentIndex as played, loads its path and title, and restarts playback;
     * the caller must leave currentIndex inside videos.
     */
    public final void prepareCurrent() {
        PlaybackPrefs.setPlayed(VideoPlayerActivity.this, true, videos.get(currentIndex).id + "");
        currentPath = videos.get(currentIndex).path;
        currentTitle = videos.get(currentIndex).title;
        // As in onCreate, an item without a path ends the activity instead of building a URI.
        if (currentPath == null || currentPath.isEmpty()) {
            finish();
            return;
        }
        currentUri = UriHelper.getUri(this, new File(currentPath));
        controller.setVideoTitle(currentTitle);
        startPlayback();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Size reports that arrive before onPrepared has recorded the video dimensions are
        // ignored.
        if (videoHeight <= 0 || videoWidth <= 0) return;
        surfaceView.applySize(container.getWidth(), container.getHeight(),
                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), "Fit Screen");

        // Zoom bounds of the surface, derived from the screen size and the video aspect ratio
        ResizeSurfaceView view = surfaceView;
        int mediaWidth = mediaPlayer.getVideoWidth();
        int mediaHeight = mediaPlayer.getVideoHeight();
        DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float ratio = view.getAspectRatio(mediaWidth, mediaHeight);
        // For landscape video on a landscape screen, a 1920x1080 video on a 2340-pixel-wide
        // display gets minWidth 640 (1920/3) and maxWidth 7020 (2340*3), and the heights follow
        // from the ratio.
        if (mediaWidth > mediaHeight) {
            if (screenWidth > screenHeight) {
                view.maxWidth = screenWidth * 3;
                view.minWidth = mediaWidth / 3;
                view.minHeight = (int) (view.minWidth * ratio);
                view.maxHeight = (int) (view.maxWidth * ratio);
                return;
            }
            // On a portrait screen, height is the driving dimension instead: the maximum is four
            // screen heights and the minimum is a third of the video height.
            view.maxHeight = screenHeight * 4;
            view.minHeight = mediaHeight / 3;
            view.minWidth = (int) (view.minHeight * ratio);
            view.maxWidth = (int) (view.maxHeight * ratio);
            return;
        }
        // For portrait or square video, the width is derived by dividing the height by the ratio,
        // where landscape video multiplies by it.
        if (screenWidth > screenHeight) {
            view.maxHeight = screenHeight * 4;
            view.minHeight = mediaHeight / 3;
            view.minWidth = (int) (view.minHeight / ratio);
            view.maxWidth = (int) (view.maxHeight / ratio);
            return;
        }
        view.maxWidth = screenWidth * 3;
        view.minWidth = mediaWidth / 3;
        view.minHeight = (int) (view.minWidth / ratio);
        view.maxHeight = (int) (view.maxWidth / ratio);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-fits the surface to the new screen size with the current scale mode, but only once a
        // video has been prepared.
        if (videoWidth <= 0 || videoHeight <= 0) return;
        surfaceView.applySize(GestureHandler.getScreenWidth(this), GestureHandler.getScreenHeight(this),
                videoWidth, videoHeight, scaleMode);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // reset before release puts the player back in its idle state before its resources are
            // freed.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The first surface starts playback; a recreated surface, for example after returning to
        // the activity, reattaches the existing player and resumes it.
        if (mediaPlayer == null) {
            startPlayback();
            return;
        }
        mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the controller still present, the player is only paused, so surfaceCreated can
        // resume it on the same surface holder.
        if (controller == null) {
            releasePlayer();
        } else {
            if (mediaPlayer != null) mediaPlayer.pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        loadingView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        completed = false;
        // These dimensions allow the resize paths in onVideoSizeChanged, onConfigurationChanged
        // and setScaleMode to run.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        // Wider-than-tall video asks for sensor landscape, and anything else asks for fixed
        // portrait.
        if (videoWidth > videoHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mediaPlayer.start();
        controller.show();
        mediaPlayer.setOnCompletionListener(this);

        // True only when the activity was started with a list, so videos.get(currentIndex) below
        // has an item to read.
        final boolean fromList = (videos != null) & (videos.size() > 0);

        if (fromList) {
            String id = "" + videos.get(currentIndex).id;
            final long resumePosition = getSharedPreferences("VIDEOPLAYERS", MODE_PRIVATE).getLong("lptrack" + id, -1);
            // The prompt appears only for a stored position other than -1 or 0, for videos of at
            // least 1,800,000 ms (30 minutes), and only when the "AlwaseStartTrack" preference is
            // off.
            if ((resumePosition != -1) && (resumePosition != 0) && mediaPlayer.getDuration() >= 1800000
                    && !getSharedPreferences("VIDEOPLAYERS", MODE_PRIVATE).getBoolean("AlwaseStartTrack", false)) {
                // Playback is paused while the dialog is open; each of the three ways out of the
                // dialog toggles it back to playing.
                this.controller.togglePausePlay();
                CheckBox mCheckBox = new CheckBox(this);
                mCheckBox.setText("Use by default");
                mCheckBox.setTextColor(Color.WHITE);

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                };
                // The checked and unchecked states share one grey tint.
                int[] colors = new int[]{Color.parseColor("#cccccc"), Color.parseColor("#cccccc")};
                final ColorStateList myColorStateList = new ColorStateList(states, colors);
                CompoundButtonCompat.setButtonTintList(mCheckBox, myColorStateList);
                mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Stores the checkbox state through PlaybackPrefs as soon as it is
                        // toggled, whichever button is pressed afterwards.
                        if (isChecked)
                            PlaybackPrefs.setAlwaysStartTrack(VideoPlayerActivity.this, true);
                        else
                            PlaybackPrefs.setAlwaysStartTrack(VideoPlayerActivity.this, false);
                    }
                });

                LinearLayout layout = new LinearLayout(this);
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                params.gravity = Gravity.START;
                mCheckBox.setLayoutParams(params);
                layout.setPadding(55, 10, 10, 10);
                layout.addView(mCheckBox);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setView(layout);

                builder.setTitle(videos.get(currentIndex).title);
                builder.setMessage("Do you wish to resume from where you stopped?");

                builder.setPositiveButton("RESUME", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Seeks through the controller's player to the stored millisecond position
                        // before playback resumes.
                        controller.player.seekTo((int) resumePosition);
                        controller.togglePausePlay();
                    }
                });
                builder.setNegativeButton("START OVER", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        controller.togglePausePlay();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        controller.togglePausePlay();
                    }
                });
                builder.show();
            }
        }

        // The audio track button is only shown when the file has more than one audio track to
        // choose from.
        int audioTrackCount = 0;
        for (MediaPlayer.TrackInfo trackInfo : mediaPlayer.getTrackInfo()) {
            if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                audioTrackCount++;
            }
        }

        if (audioTrackCount > 1) {
            controller.audioTrackButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final int getCurrentPosition() {
        if (mediaPlayer != null) return mediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public final int getDuration() {
        if (mediaPlayer != null) return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public final boolean isPlaying() {
        if (mediaPlayer != null) return mediaPlayer.isPlaying();
        return false;
    }

    @Override
    public final boolean isComplete() {
        return completed;
    }

    @Override
    public final void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public final void seekTo(int position) {
        if (mediaPlayer != null) mediaPlayer.seekTo(position);
    }

    @Override
    public final void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            completed = false;
        }
    }

    @Override
    public final void toggleFullScreen() {
        // Only the exact LANDSCAPE request counts as full screen; the SENSOR_LANDSCAPE set by
        // onPrepared does not, so the first toggle after a wide video asks for LANDSCAPE.
        boolean landscapeFlag = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (landscapeFlag) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public final void setScaleMode(String mode) {
        // The mode is kept so that onConfigurationChanged applies it again after rotation.
        scaleMode = mode;
        surfaceView.applySize(GestureHandler.getScreenWidth(this), GestureHandler.getScreenHeight(this),
                videoWidth, videoHeight, scaleMode);
    }

    @Override
    public final void exit() {
        releasePlayer();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        // The controller is reset before playNext loads the next item, which wraps to the first
        // item after the last one.
        controller.reset();
        playNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive replaces isScreenOn from KITKAT_WATCH onward; both report whether the
        // screen is on.
        boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
        // Leaving the activity with the screen on does not pause here; only a screen turned off
        // does.
        if (isScreenOn) return;
        mediaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity leaves the player paused if it was playing.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
        mediaPlayer.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // A grant needs no action; any refusal opens the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Permisssion Denied");
                    alertDialogBuilder
                            .setMessage("We need 'Phone' permission for automatically video play and pause when you make phone calls."
                                    + " If you deny this then the video "
                                    + "is never paused during calls.")
                            .setCancelable(false)
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "Allow" asks again with the same request code, so a second
                                    // refusal returns to this method.
                                    if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(VideoPlayerActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Pairs a track index, as passed to MediaPlayer.selectTrack, with the text shown for it; index
     * -1 and an empty label are the defaults until set.
     */
    public final class TrackOption {
        public int index = -1;
        public String label = "";
    }

    public static final class AudioTrackClickListener implements DialogInterface.OnClickListener {
        final VideoPlayerActivity activity;

        public AudioTrackClickListener(VideoPlayerActivity activity) {
            this.activity = activity;
        }

        /**
         * which is the row tapped in trackDialog and is used as a position in activity.tracks, so
         * the dialog rows must follow the list's order.
         */
        public final void onClick(DialogInterface dialog, int which) {
            activity.mediaPlayer.selectTrack(activity.tracks.get(which).index);
            VideoControllerView controller = activity.controller;
            if (controller.player != null) {
                controller.seeking = true;
                // Seeks 800 ms past the current position after switching tracks; at 60000 ms it
                // seeks to 60800, and the time label shows that value at once.
                int position = (int) (controller.player.getCurrentPosition() + 800L);
                controller.player.seekTo(position);
                controller.togglePausePlay();
                if (controller.currentTimeText != null) {
                    controller.currentTimeText.setText(controller.stringForTime(position));
                }
            }
            activity.trackDialog.dismiss();
        }
    }

    public static final class AudioTrackCancelListener implements DialogInterface.OnCancelListener {
        final VideoPlayerActivity activity;

        public AudioTrackCancelListener(VideoPlayerActivity activity) {
            this.activity = activity;
        }

        public final void onCancel(DialogInterface dialog) {
            // Cancelling the dialog resumes playback only if the player exists and is paused.
            if (activity.mediaPlayer == null || activity.mediaPlayer.isPlaying()) {
                return;
            }
            activity.controller.togglePausePlay();
        }
    }
}
