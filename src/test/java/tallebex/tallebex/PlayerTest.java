/*
 * Drives VideoPlayerActivity under Robolectric on MP4 files that Media writes into a fresh
 * temporary folder. play packs the files into the bundle the player expects, giving ids from 1
 * upward, and start builds the activity and runs 100 ms of posted work. swipe, pinch and fingers
 * send raw touch sequences to the controller view so its gesture handling runs as it would for a
 * finger. Each test then checks the activity's fields, its views, shared preferences and
 * Robolectric shadows. player always holds the controller of the activity started last, which a
 * test needs when it steps the lifecycle itself.
 */
package tallebex.tallebex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.DecoderShadow;
import tallebex.tallebex.Utils.GestureHandler;
import tallebex.tallebex.VideoPlayer.ResizeSurfaceView;
import tallebex.tallebex.VideoPlayer.VideoControllerView;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tallebex.tallebex.Media.find;
import static tallebex.tallebex.Media.idle;
import static tallebex.tallebex.Media.text;
import static tallebex.tallebex.Media.touch;

/** VideoPlayerActivity with its controller, on MP4 files the decoder stand-in reads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * A new empty folder for each test, removed after it, so generated videos never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    /**
     * Replaced by every call to start. It drives the lifecycle (pause, stop, destroy) of the
     * latest activity only.
     */
    private ActivityController<VideoPlayerActivity> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private File video(String name, int durationMs, int width, int height, int audioTracks) throws IOException {
        // Files.write replaces an existing file, so playing the same name twice in one test uses
        // the same path.
        return Media.mp4(new File(temp.getRoot(), name), durationMs, width, height, audioTracks);
    }

    /** Starts the player with the bundle that VideosListFragment sends. */
    private VideoPlayerActivity play(int index, File... files) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (File file : files) {
            VideoItem video = new VideoItem();
            // Ids run 1, 2, … in file order. The tests read them back as preference keys such as
            // "lptrack1" and as the "1" and "2" passed to PlaybackPrefs.
            video.id = videos.size() + 1;
            video.path = file.getPath();
            video.title = file.getName();
            videos.add(video);
        }
        Bundle info = new Bundle();
        info.putInt("video_index", index);
        info.putSerializable("video_list", videos);
        return start(new Intent(app, VideoPlayerActivity.class).putExtra("video_info", info));
    }

    private VideoPlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and makes it visible. The 100
        // ms idle then runs the player's posted preparation work before any assertion.
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        idle(100);
        return player.get();
    }

    private static void click(VideoPlayerActivity activity, int id) {
        // performClick calls the click listener directly, so it does not depend on where the view
        // lies on screen.
        activity.findViewById(id).performClick();
    }

    /** Moves to each further x, y pair in turn and lifts at the last. */
    private static void swipe(View view, float x1, float y1, float... moves) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, x1, y1);
        // moves must hold at least one x, y pair, because the final ACTION_UP reads the last pair.
        // The 20 ms idle gives each move a later event time.
        for (int i = 0; i < moves.length; i += 2) {
            idle(20);
            touch(view, downTime, MotionEvent.ACTION_MOVE, moves[i], moves[i + 1]);
        }
        touch(view, downTime, MotionEvent.ACTION_UP, moves[moves.length - 2], moves[moves.length - 1]);
        // Lets any delayed work queued by the gesture run before the caller checks the result.
        idle(100);
    }

    /** Two fingers about the view's centre, spans apart, one event per span. */
    private static void pinch(View view, float... spans) {
        long downTime = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action's index bits marks the second finger. OR-ed with
        // ACTION_POINTER_DOWN (5), it yields 0x105.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // One finger goes down first and the second joins, as on a real screen. Both start at the
        // first span, so the first move event begins the spread.
        view.dispatchTouchEvent(fingers(view, downTime, MotionEvent.ACTION_DOWN, 1, spans[0]));
        view.dispatchTouchEvent(fingers(view, downTime, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]));
        for (float span : spans) {
            idle(20);
            view.dispatchTouchEvent(fingers(view, downTime, MotionEvent.ACTION_MOVE, 2, span));
        }
        float last = spans[spans.length - 1];
        // The second finger lifts before the first, keeping the same order the gesture began with.
        view.dispatchTouchEvent(fingers(view, downTime, MotionEvent.ACTION_POINTER_UP | second, 2, last));
        view.dispatchTouchEvent(fingers(view, downTime, MotionEvent.ACTION_UP, 1, last));
    }

    private static MotionEvent fingers(View view, long downTime, int action, int count, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits span/2 left of the centre and finger 1 span/2 right of it, so the
            // distance between them equals span. On an 800 px wide view with span 240, they sit at
            // 280 and 520.
            coords[i].x = view.getWidth() / 2F + (i == 0 ? -span : span) / 2;
            coords[i].y = view.getHeight() / 2F;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, a touchscreen source and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void playsFromTheListOrAViewIntentWithControlsAndOrientation() throws IOException {
        VideoPlayerActivity activity = play(0, video("wide.mp4", 5000, 640, 360, 1));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals("wide.mp4", text(activity.controller, R.id.title));
        // A 640 × 360 video leads to sensor landscape. The 360 × 640 video below, opened through a
        // plain view intent with a file URI, leads to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(video("tall.mp4", 5000, 360, 640, 1))));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void aFileThatCannotBePlayedIsRefused() throws IOException {
        File broken = temp.newFile("broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes("US-ASCII"));
        VideoPlayerActivity activity = play(0, broken);
        // A text file cannot be read as an MP4, so the player shows the toast and finishes itself
        // during start.
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The reference is taken before destroy, because the activity may clear its field. The END
        // state is what ShadowMediaPlayer reports once release has been called.
        MediaPlayer mediaPlayer = activity.mediaPlayer;
        player.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsPauseSeekLockScaleAndExit() throws IOException {
        VideoPlayerActivity activity = play(0, video("a.mp4", 10000, 360, 640, 1));
        VideoControllerView controller = activity.controller;
        click(activity, R.id.play_pause);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals("Play", text(controller, R.id.play_pause));
        click(activity, R.id.play_pause);
        assertTrue(activity.mediaPlayer.isPlaying());
        idle(2500);
        // After 2.5 s of playback the clock shows 00:02, so the time is cut to whole seconds, not
        // rounded.
        assertEquals("00:02", controller.currentTimeText.getText().toString());
        assertEquals("00:10", text(controller, R.id.end_time));
        View bar = controller.findViewById(R.id.seek_bar);
        long downTime = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Touching the middle of the seek bar picks half of the 10 s duration. The check below
            // allows 100 ms either way around 5000.
            touch(bar, downTime, action, bar.getWidth() / 2F, bar.getHeight() / 2F);
        }
        idle(100);
        assertEquals(5000, activity.getCurrentPosition(), 100);
        assertEquals("00:05", controller.currentTimeText.getText().toString());
        // After 3.1 s without input the controls have hidden themselves. A tap in the middle of
        // the controller brings them back.
        idle(3100);
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        downTime = SystemClock.uptimeMillis();
        touch(controller, downTime, MotionEvent.ACTION_DOWN, controller.getWidth() / 2F, controller.getHeight() / 2F);
        touch(controller, downTime, MotionEvent.ACTION_UP, controller.getWidth() / 2F, controller.getHeight() / 2F);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());

        click(activity, R.id.lock);
        assertTrue(controller.locked);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        // While locked, back does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        controller.toggleVisibility();
        click(activity, R.id.lock);
        assertFalse(controller.locked);

        View surface = activity.findViewById(R.id.videoSurface);
        // The first scale press fills the whole screen in both directions and shows "Stretch".
        click(activity, R.id.scale);
        assertEquals("Stretch", text(controller, R.id.scale));
        assertEquals(GestureHandler.getScreenWidth(activity), surface.getLayoutParams().width);
        assertEquals(GestureHandler.getScreenHeight(activity), surface.getLayoutParams().height);
        click(activity, R.id.scale);
        // The next press sets the height to the screen height divided by 1.5, cut to an int.
        assertEquals((int) (GestureHandler.getScreenHeight(activity) / 1.5), surface.getLayoutParams().height);

        click(activity, R.id.full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Exit finishes the activity and clears its media player field.
        click(activity, R.id.exit);
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    public void fitScreenNamedAsTheButtonShowsItKeepsTheShapeOnAWideScreen() throws IOException {
        VideoPlayerActivity activity = play(0, video("a.mp4", 60000, 640, 360, 1));
        // Applies the mode whose label the scale button currently shows, which is the mode the
        // test name says it should be.
        activity.setScaleMode(text(activity.controller, R.id.scale));
        View surface = activity.findViewById(R.id.videoSurface);
        // On an 800 × 360 screen, the 640 × 360 video keeps its 16:9 shape. The height fills the
        // 360 px, and the width becomes 360 × 640 / 360 = 640.
        assertEquals(360, surface.getLayoutParams().height);
        assertEquals(640, surface.getLayoutParams().width);
    }

    @Test
    public void swipesSetBrightnessAndVolumeAndSeek() throws IOException {
        VideoPlayerActivity activity = play(0, video("a.mp4", 60000, 640, 360, 1));
        View controller = activity.controller;
        int width = controller.getWidth();
        int height = controller.getHeight();
        // Each vertical swipe below covers a fifth of the screen height.
        float fifth = GestureHandler.getScreenHeight(activity) / 5F;
        // Two moves, so the brightness bar already shows when the level changes the second time.
        swipe(controller, width / 4F, height / 2F, width / 4F, height / 2F - fifth * 3 / 4, width / 4F, height / 2F - fifth);
        assertEquals(0.7F, activity.getWindow().getAttributes().screenBrightness, 0.01F);
        // The same level is also stored as a percentage, 70, under the key shown.
        assertEquals(70F, app.getSharedPreferences("videoplayer", Context.MODE_PRIVATE).getFloat("brightness11", 0), 1F);
        // The thumb sits at the level along the track, which the bar lays out along its height.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.brightness_bar);
        Rect thumb = bar.getThumb().getBounds();
        // For the vertical bar, the track's length uses the height but the left and right
        // paddings. The thumb's width is taken off and twice the thumb offset added back.
        int track = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight() - thumb.width() + 2 * bar.getThumbOffset();
        assertEquals(0.7F, thumb.left / (float) track, 0.02F);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Five eighths of the width is right of the middle, where the swipe changes the music
        // volume. A fifth of the height adds round(0.2 × max) steps, capped at max: with a maximum
        // of 15 that is 3 steps.
        swipe(controller, width * 5 / 8F, height / 2F, width * 5 / 8F, height / 2F - fifth);
        assertEquals(Math.min(max, volume + Math.round(0.2F * max)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        int position = activity.getCurrentPosition();
        // A sideways swipe from a quarter to three quarters of the width seeks forward by at least
        // a second.
        swipe(controller, width / 4F, height / 3F, width * 3 / 4F, height / 3F);
        assertTrue(activity.getCurrentPosition() >= position + 1000);

        activity = play(0, video("b.mp4", 60000, 640, 360, 1));
        // A newly started player restores the saved brightness.
        assertEquals(0.7F, activity.getWindow().getAttributes().screenBrightness, 0.01F);
    }

    @Test
    public void pinchZoomsWithinTheSurfaceBounds() throws IOException {
        VideoPlayerActivity activity = play(0, video("a.mp4", 60000, 640, 360, 1));
        ResizeSurfaceView surface = (ResizeSurfaceView) activity.findViewById(R.id.videoSurface);
        int width = surface.getWidth();
        pinch(activity.controller, 240, 280, 320);
        int zoomed = surface.getLayoutParams().width;
        // Spreading the fingers from 240 to 320 px widens the surface, but never past its maximum
        // width.
        assertTrue(zoomed > width && zoomed <= surface.getMaxWidth());
        // The zoom label shows the surface's own percentage followed by "%".
        assertEquals(surface.getZoomPercentage() + "%", text(activity.controller, R.id.zoom_text));

        activity = play(0, video("big.mp4", 60000, 1920, 1080, 1));
        surface = (ResizeSurfaceView) activity.findViewById(R.id.videoSurface);
        width = surface.getLayoutParams().width;
        // Still below the minimum width, a third of the video's.
        pinch(activity.controller, 240, 280, 320);
        assertEquals(width, surface.getLayoutParams().width);
    }

    @Test
    public void audioTrackDialogSelectsATrackOrResumes() throws IOException {
        // The file has two audio tracks, which is enough for the audio track button to show.
        VideoPlayerActivity activity = play(0, video("dub.mp4", 60000, 640, 360, 2));
        assertEquals(View.VISIBLE, activity.controller.audioTrackButton.getVisibility());
        click(activity, R.id.audio_track);
        assertFalse(activity.mediaPlayer.isPlaying());
        // Opening the dialog pauses playback. Each item names the track's number among the audio
        // tracks and its language.
        assertEquals(Arrays.asList("Track 1 (und)", "Track 2 (und)"),
                Arrays.asList(shadowOf(activity.trackDialog).getItems()));
        int position = activity.getCurrentPosition();
        shadowOf(activity.trackDialog).clickOnItem(1);
        idle(100);
        // List item 1 is the second audio track, and the file puts the video track first, so the
        // selected track index is 2.
        assertEquals(2, ((DecoderShadow) Shadow.extract(activity.mediaPlayer)).selectedTrack);
        assertTrue(activity.getCurrentPosition() >= position + 800);
        assertTrue(activity.mediaPlayer.isPlaying());

        click(activity, R.id.audio_track);
        // Cancelling the dialog without a choice resumes playback too.
        activity.trackDialog.cancel();
        idle(100);
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void backSavesThePositionAndALongVideoAsksToResume() throws IOException {
        VideoPlayerActivity activity = play(0, video("short.mp4", 60000, 640, 360, 1));
        idle(1500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back stores the position reached, at least 1.5 s, under the key built from the video id
        // 1.
        assertTrue(app.getSharedPreferences("VIDEOPLAYERS", Context.MODE_PRIVATE).getLong("lptrack1", -1) >= 1500);

        // Saving a position for id 1 in advance makes the 30-minute video, which also gets id 1,
        // open with the resume prompt while paused.
        PlaybackPrefs.savePosition(app, 5000, "1");
        activity = play(0, video("long.mp4", 1800000, 640, 360, 1));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.mediaPlayer.isPlaying());
        // Ticking "Use by default" stores the preference under the key as spelled in code.
        find(prompt.getWindow().getDecorView(), "Use by default").performClick();
        assertTrue(app.getSharedPreferences("VIDEOPLAYERS", Context.MODE_PRIVATE).getBoolean("AlwaseStartTrack", false));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button seeks to the saved 5000 ms and resumes.
        assertEquals(5000, activity.getCurrentPosition(), 100);
        assertTrue(activity.mediaPlayer.isPlaying());

        play(0, video("long.mp4", 1800000, 640, 360, 1));
        // With the default now set, a new start shows no new prompt, so the latest dialog is still
        // the earlier one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void completionPlaysTheNextVideoAndWraps() throws IOException {
        VideoPlayerActivity activity = play(0, video("one.mp4", 1000, 640, 360, 1), video("two.mp4", 2000, 640, 360, 1));
        // The 1 s first video has ended after 1.1 s. The player has moved to the second, shows its
        // title and marks id 2 as played.
        idle(1100);
        assertEquals(1, activity.currentIndex);
        assertEquals("two.mp4", text(activity.controller, R.id.title));
        assertTrue(PlaybackPrefs.isPlayed(app, "2"));
        assertTrue(activity.mediaPlayer.isPlaying());
        // The 2 s second video ends within 2.1 s, and playback wraps back to index 0.
        idle(2100);
        assertEquals(0, activity.currentIndex);

        // An item without a path ends the player, as it does at the start.
        activity = play(0, video("three.mp4", 1000, 640, 360, 1), video("four.mp4", 1000, 640, 360, 1));
        // The path is cleared after start, so it is only read when completion moves on to this
        // item.
        activity.videos.get(1).path = null;
        idle(1100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationResizesScreenOffPausesAndPhoneRefusalExplains() throws IOException {
        VideoPlayerActivity activity = play(0, video("a.mp4", 60000, 640, 360, 1));
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers changes the configuration, but the activity only sees it through this
        // explicit call. After it, the surface spans the screen width.
        activity.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(GestureHandler.getScreenWidth(activity), activity.findViewById(R.id.videoSurface).getLayoutParams().width);

        // With the screen reported off, pausing the activity pauses the player.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        player.pause();
        assertFalse(activity.mediaPlayer.isPlaying());

        // The activity requested a permission on start with request code 101.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is checked exactly as the app spells it.
        assertEquals("Permisssion Denied", shadowOf(explanation).getTitle().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming the explanation issues a fresh request, a different object, with the same
        // code 101.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
