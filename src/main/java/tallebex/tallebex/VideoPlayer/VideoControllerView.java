/*
 * Puts playback controls over config.anchorView and drives playback through PlayerControl, using
 * the activity's MediaPlayer directly only for audio tracks and pinch zoom. show() posts two
 * callbacks: progressUpdater refreshes the seek bar and times once a second while shown, and
 * hideRunnable hides the controls after SHOW_TIMEOUT. hide() cancels both. On each touch the pinch
 * detector reads the event first; the gesture detector sees it only when no pinch is in progress,
 * and its callbacks return as onSingleTap and the two scroll methods. The locked flag blocks every
 * click except lock, and all scrolls and pinches, while swipes adjust brightness and volume from
 * levels taken at ACTION_DOWN.
 */
package tallebex.tallebex.VideoPlayer;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tallebex.tallebex.R;
import tallebex.tallebex.Utils.BrightnessPrefs;
import tallebex.tallebex.Utils.GestureCallback;
import tallebex.tallebex.Utils.GestureHandler;
import tallebex.tallebex.Utils.TimeFormat;
import tallebex.tallebex.Utils.VerticalSeekBar;
import tallebex.tallebex.VideoPlayerActivity;

/**
 * The player's controls, laid over the surface's container: title, play/pause, seek bar with
 * times, lock, full screen, scale mode, exit and audio track. Touches go to GestureHandler
 * (tap, brightness, volume, seek) and to a pinch detector that zooms the surface.
 */
public class VideoControllerView extends FrameLayout implements GestureCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The calls the controller makes on the player. Positions and durations share one unit, which
     * stringForTime formats and SEEK_STEP is added to, and setScaleMode receives one of the
     * SCALE_MODES strings.
     */
    public interface PlayerControl {
        int getCurrentPosition();

        int getDuration();

        boolean isPlaying();

        boolean isComplete();

        void pause();

        void seekTo(int position);

        void start();

        void toggleFullScreen();

        void setScaleMode(String mode);

        void exit();
    }

    /**
     * activity and playerControl are fixed here, and the public fields must be set before the view
     * is built. The constructor reads videoTitle and canControlBrightness and adds the view to
     * anchorView, so anchorView must not be null. surfaceView and anchorView are read again on
     * every pinch.
     */
    public static final class ControllerConfig {
        final VideoPlayerActivity activity;
        final PlayerControl playerControl;
        public String videoTitle;
        public ResizeSurfaceView surfaceView;
        public boolean canControlVolume;
        public boolean canControlBrightness;
        public FrameLayout anchorView;

        public ControllerConfig(VideoPlayerActivity activity, PlayerControl playerControl) {
            this.activity = activity;
            this.playerControl = playerControl;
        }
    }

    // The modes the scale button steps through, in order.
    private static final String[] SCALE_MODES = {"Fit Screen", "Stretch", "100%", "Crop"};
    /**
     * Milliseconds of postDelayed before hideRunnable hides the controls; each show() restarts
     * this wait.
     */
    private static final int SHOW_TIMEOUT = 3000;
    /**
     * Added to or taken from the current position once per onHorizontalScroll call.
     */
    private static final int SEEK_STEP = 1000;

    public PlayerControl player;
    public boolean locked;
    /**
     * True while the seek bar is held, so progressUpdater does not overwrite the position being
     * dragged to.
     */
    public boolean seeking;
    public View audioTrackButton;
    public TextView currentTimeText;

    private final ControllerConfig config;
    private final View[] bars;
    private final TextView titleText;
    private final TextView endTimeText;
    private final TextView zoomText;
    private final Button playPauseButton;
    private final Button lockButton;
    private final Button scaleButton;
    private final SeekBar seekBar;
    private final VerticalSeekBar brightnessBar;
    private final VerticalSeekBar volumeBar;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final AudioManager audioManager;
    /**
     * Index into SCALE_MODES of the mode last sent. It starts at 0, so the first press of the
     * scale button picks "Stretch".
     */
    private int scaleIndex;
    /**
     * Set by show() and cleared by hide(); progressUpdater only posts itself again while this is
     * true.
     */
    private boolean shown;
    /**
     * Window brightness (0 to 1) and stream volume captured at ACTION_DOWN; each scroll callback
     * sets an absolute level from them, not an increment.
     */
    private float startBrightness;
    private int startVolume;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Posted one second after ACTION_UP and cancelled by the next ACTION_DOWN, so the level bars
     * and zoom text stay up for the whole touch.
     */
    private final Runnable hideLevels = new Runnable() {
        @Override
        public void run() {
            brightnessBar.setVisibility(GONE);
            volumeBar.setVisibility(GONE);
            zoomText.setVisibility(GONE);
        }
    };

    /**
     * Started by show() and stopped by hide(), it runs about once a second while the controls are
     * shown.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!seeking) {
                setProgress();
            }
            // A seek made outside the seek bar (a track change) keeps its shown time for one tick.
            seeking = seekBar.isPressed();
            // Once hide() has cleared shown, the chain ends here; hide() also removes a pending
            // run.
            if (shown) {
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * Inflates the layout into this view, wires all six buttons and the seek bar to this class,
     * and adds the view to the anchor last.
     */
    public VideoControllerView(ControllerConfig config) {
        super(config.activity);
        this.config = config;
        player = config.playerControl;
        LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this);
        bars = new View[]{findViewById(R.id.top_bar), findViewById(R.id.bottom_bar)};
        titleText = (TextView) findViewById(R.id.title);
        currentTimeText = (TextView) findViewById(R.id.current_time);
        endTimeText = (TextView) findViewById(R.id.end_time);
        zoomText = (TextView) findViewById(R.id.zoom_text);
        playPauseButton = (Button) findViewById(R.id.play_pause);
        lockButton = (Button) findViewById(R.id.lock);
        scaleButton = (Button) findViewById(R.id.scale);
        audioTrackButton = findViewById(R.id.audio_track);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        brightnessBar = (VerticalSeekBar) findViewById(R.id.brightness_bar);
        volumeBar = (VerticalSeekBar) findViewById(R.id.volume_bar);
        for (int id : new int[]{R.id.exit, R.id.audio_track, R.id.play_pause, R.id.scale, R.id.full_screen, R.id.lock}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(this);
        setVideoTitle(config.videoTitle);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // With the bar's maximum equal to the stream's, showLevel can pass the raw volume step as
        // progress.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        gestureDetector = new GestureDetector(getContext(), new GestureHandler(getContext(), this));
        scaleDetector = new ScaleGestureDetector(getContext(), new PinchListener());

        // A level stored by an earlier swipe is applied; 101 means none was stored.
        float storedBrightness = BrightnessPrefs.getBrightness(getContext());
        // The stored level runs from 0 to 100 and the window wants 0 to 1; for example, a stored
        // 40 gives a brightness of 0.4.
        if (config.canControlBrightness && storedBrightness <= 100) {
            setBrightness(storedBrightness / 100);
        }
        // Filling the anchor makes the controller's onTouchEvent receive touches anywhere over the
        // video.
        config.anchorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the controls (only the lock button while locked), follows playback on the seek bar
     * and hides them again after SHOW_TIMEOUT.
     */
    public void show() {
        // The lock button appears even while locked, because it is the only way to unlock.
        shown = true;
        lockButton.setVisibility(VISIBLE);
        if (!locked) {
            for (View bar : bars) {
                // Only hidden bars are reset to transparent and faded in, so calling show() while
                // they are visible does not replay the fade.
                if (bar.getVisibility() != VISIBLE) {
                    bar.setAlpha(0F);
                    bar.setVisibility(VISIBLE);
                    // Fades in once the bar is about to be drawn.
                    getViewTreeObserver().addOnPreDrawListener(new ViewAnimator.PreDrawReadyListener(ViewAnimator.wrap(bar), new ViewAnimator.AnimationListeners.OnReadyListener() {
                        @Override
                        public void onReady(ViewAnimator viewAnimator) {
                            viewAnimator.animate().alpha(1F).duration(200);
                        }
                    }));
                }
            }
        }
        updatePausePlay();
        // Removing before posting keeps a single updater chain running however often show() is
        // called.
        removeCallbacks(progressUpdater);
        post(progressUpdater);
        // Each call pushes the hide back to SHOW_TIMEOUT from now.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT);
    }

    /**
     * Hides at once, with no fade. It also drops both callbacks so nothing reopens or updates the
     * hidden bars.
     */
    private void hide() {
        shown = false;
        lockButton.setVisibility(GONE);
        for (View bar : bars) {
            bar.setVisibility(GONE);
        }
        removeCallbacks(progressUpdater);
        removeCallbacks(hideRunnable);
    }

    public void toggleVisibility() {
        if (shown) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The label is refreshed after the call from the player's reported state, not from the branch
     * taken.
     */
    public void togglePausePlay() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        playPauseButton.setText(player.isPlaying() ? "Pause" : "Play");
    }

    // Brings the controls back to a new video's start.
    public void reset() {
        seekBar.setProgress(0);
        currentTimeText.setText(stringForTime(0));
        endTimeText.setText(stringForTime(0));
        audioTrackButton.setVisibility(GONE);
    }

    public void setVideoTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Formats a position by passing its decimal digits as a string to TimeFormat.formatDuration.
     */
    public String stringForTime(int ms) {
        return TimeFormat.formatDuration(String.valueOf(ms));
    }

    /**
     * The seek bar is treated as running from 0 to 1000. For example, position 30000 of duration
     * 120000 gives 1000 * 30000 / 120000 = 250. The 1000L keeps the product in long, since 1000 *
     * position overflows int once position passes 2,147,483. A duration of 0 or less leaves the
     * bar unchanged, but both times are still written.
     */
    private void setProgress() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            seekBar.setProgress((int) (1000L * position / duration));
        }
        currentTimeText.setText(stringForTime(position));
        endTimeText.setText(stringForTime(duration));
    }

    /**
     * Lock toggles the flag and hides the controls; while locked, every other button is ignored.
     * Exit and audio track return without show(); the remaining buttons fall through to show(),
     * which restarts the hide timeout.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.lock) {
            locked = !locked;
            lockButton.setText(locked ? "Unlock" : "Lock");
            hide();
        } else if (locked) {
            return;
        } else if (id == R.id.play_pause) {
            togglePausePlay();
        } else if (id == R.id.full_screen) {
            player.toggleFullScreen();
        } else if (id == R.id.scale) {
            // The index wraps, so from "Crop" (3) the next press gives (3 + 1) % 4 = 0, "Fit
            // Screen".
            scaleIndex = (scaleIndex + 1) % SCALE_MODES.length;
            scaleButton.setText(SCALE_MODES[scaleIndex]);
            player.setScaleMode(SCALE_MODES[scaleIndex]);
        } else if (id == R.id.exit) {
            player.exit();
            return;
        } else if (id == R.id.audio_track) {
            showAudioTracks();
            return;
        }
        show();
    }

    // Lists the audio tracks in activity.tracks, in the order the dialog shows them.
    private void showAudioTracks() {
        // activity.tracks is rebuilt from scratch each time, so a chosen item's position matches a
        // tracks entry.
        VideoPlayerActivity activity = config.activity;
        activity.tracks.clear();
        List<String> labels = new ArrayList<>();
        MediaPlayer.TrackInfo[] trackInfos = activity.mediaPlayer.getTrackInfo();
        for (int i = 0; i < trackInfos.length; i++) {
            if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                VideoPlayerActivity.TrackOption option = activity.new TrackOption();
                // index is the position in the full getTrackInfo array, but the label counts only
                // audio tracks. For [video, audio, audio], the options get indexes 1 and 2,
                // labelled Track 1 and Track 2.
                option.index = i;
                option.label = "Track " + (activity.tracks.size() + 1) + " (" + trackInfos[i].getLanguage() + ")";
                activity.tracks.add(option);
                labels.add(option.label);
            }
        }
        // Playback pauses while the dialog is open; the activity's click and cancel listeners take
        // over from here.
        player.pause();
        updatePausePlay();
        activity.trackDialog = new AlertDialog.Builder(activity)
                .setTitle("Audio track")
                .setItems(labels.toArray(new String[0]), new VideoPlayerActivity.AudioTrackClickListener(activity))
                .setOnCancelListener(new VideoPlayerActivity.AudioTrackCancelListener(activity))
                .show();
    }

    /**
     * Only drags by the user seek. This reverses setProgress, so progress 250 of duration 120000
     * seeks to 30000, and the long cast keeps the product from overflowing int.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        int position = (int) ((long) player.getDuration() * progress / 1000);
        player.seekTo(position);
        currentTimeText.setText(stringForTime(position));
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // The pending hide is cancelled so the controls stay up during the drag;
        // onStopTrackingTouch calls show() to start a fresh timeout.
        seeking = true;
        removeCallbacks(hideRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        seeking = false;
        show();
    }

    /**
     * Always returning true keeps every later event of a gesture coming here after its
     * ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Swipe distances run from the first touch, so levels start from their values here.
            float brightness = config.activity.getWindow().getAttributes().screenBrightness;
            // Below 0 the window follows the system's level; the swipe then starts from the middle.
            startBrightness = brightness < 0 ? 0.5F : brightness;
            // The level bars from the last touch stay shown until hideLevels runs, and a new touch
            // cancels that pending hide.
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            removeCallbacks(hideLevels);
        }
        // A pinch in progress keeps its events from the gesture detector, so zooming never also
        // seeks or changes levels.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            postDelayed(hideLevels, 1000);
        }
        return true;
    }

    @Override
    public void onSingleTap() {
        toggleVisibility();
    }

    /**
     * Side 1 sets brightness and side 2 sets volume, each only if the config allows it. distance
     * is added to the starting level: for brightness as a fraction of the full range, clamped to 0
     * to 1 (0.5 + 0.7 gives 1), and for volume scaled by the maximum (0.2 with a maximum of 15
     * adds 3 steps).
     */
    @Override
    public void onVerticalScroll(float distance, int side) {
        if (locked) {
            return;
        }
        if (side == 1 && config.canControlBrightness) {
            float level = Math.max(0F, Math.min(1F, startBrightness + distance));
            setBrightness(level);
            // Stored on BrightnessPrefs's scale of 0 to 100.
            getContext().getSharedPreferences("videoplayer", Context.MODE_PRIVATE).edit()
                    .putFloat("brightness11", level * 100).apply();
            showLevel(brightnessBar, (int) (level * 100));
        } else if (side == 2 && config.canControlVolume) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = Math.max(0, Math.min(max, startVolume + Math.round(distance * max)));
            // A flags value of 0 sets the volume without the system's volume UI; the vertical bar
            // shows it instead.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            showLevel(volumeBar, volume);
        }
    }

    /**
     * Each call moves one SEEK_STEP, clamped to the video. For example, at 500 a backward step
     * gives -500, which becomes 0.
     */
    @Override
    public void onHorizontalScroll(boolean forward) {
        if (locked) {
            return;
        }
        int position = player.getCurrentPosition() + (forward ? SEEK_STEP : -SEEK_STEP);
        position = Math.max(0, Math.min(player.getDuration(), position));
        player.seekTo(position);
        // The time text is written after show(), so the target position appears at once; the
        // updater posted by show() then refreshes it from the player.
        show();
        currentTimeText.setText(stringForTime(position));
    }

    /**
     * Changes the brightness of this activity's window only; level runs from 0 to 1.
     */
    private void setBrightness(float level) {
        WindowManager.LayoutParams attributes = config.activity.getWindow().getAttributes();
        attributes.screenBrightness = level;
        config.activity.getWindow().setAttributes(attributes);
    }

    /**
     * Shows the bar at the given level; hideLevels hides it again after the touch ends.
     */
    private void showLevel(VerticalSeekBar bar, int level) {
        bar.setProgress(level);
        bar.setVisibility(VISIBLE);
    }

    // Scales the surface while the new size stays within its min/max bounds.
    private final class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Refuses while locked or before a MediaPlayer exists. The new size is the surface's
         * current size times this event's factor; for example, width 1000 at a factor of 1.1
         * becomes 1100. A size out of bounds returns false, so the detector keeps adding movement
         * to the factor instead of treating the event as handled.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ResizeSurfaceView surface = config.surfaceView;
            MediaPlayer mediaPlayer = config.activity.mediaPlayer;
            if (locked || mediaPlayer == null) {
                return false;
            }
            int width = (int) (surface.getWidth() * detector.getScaleFactor());
            int height = (int) (surface.getHeight() * detector.getScaleFactor());
            if (width < surface.getMinWidth() || width > surface.getMaxWidth()
                    || height < surface.getMinHeight() || height > surface.getMaxHeight()) {
                return false;
            }
            surface.zoomTo(width, height);
            // The percentage is computed from the anchor's size and the video's own size, then
            // read back for the zoom label.
            surface.setZoomPercentage(config.anchorView.getWidth(), config.anchorView.getHeight(),
                    mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            zoomText.setText(surface.getZoomPercentage() + "%");
            zoomText.setVisibility(VISIBLE);
            return true;
        }
    }
}
