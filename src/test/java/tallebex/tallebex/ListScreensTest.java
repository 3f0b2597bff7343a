/*
 * Tests MainActivity and the screens reached from it under Robolectric, with a stub media-store
 * provider standing in for the "media" authority. setUp writes four videos into a temporary
 * folder, scans them into the provider and makes AsyncTask work run inline, so most actions finish
 * before the next assertion. start() grants storage access, builds the activity and can click one
 * home entry. The view lookups and presses come from the Media helpers. The two delete tests swap
 * the executor to collect tasks in background, recreate the activity and only then run them,
 * checking that the store and files end up correct after the activity is recreated.
 */
package tallebex.tallebex;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ActionMenuView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.MediaScanner;
import stubs.MediaStoreProvider;
import tallebex.tallebex.Utils.TimeFormat;
import tallebex.tallebex.Widgets.MyApplicationReset;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.VideoItem;
import tallebex.tallebex.fragment.FoldersFragment;
import tallebex.tallebex.fragment.HomeFragment;
import tallebex.tallebex.fragment.VideosListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tallebex.tallebex.Media.find;
import static tallebex.tallebex.Media.idOf;
import static tallebex.tallebex.Media.idle;
import static tallebex.tallebex.Media.press;
import static tallebex.tallebex.Media.row;
import static tallebex.tallebex.Media.text;

/** The list screens and the app data reset, from MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Each test gets fresh files, so deletes in one test never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File trip;
    private File talk;
    private File home;
    private File deep;
    /**
     * Kept so the delete tests can recreate the running activity.
     */
    private ActivityController<MainActivity> main;
    /** Tasks handed to AsyncTask while a test holds them back. */
    private final List<Runnable> background = new ArrayList<>();

    /**
     * trip and talk share "movies", deep sits in "movies/sub" and home in "0", so the store holds
     * four videos in three folders.
     */
    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Running each AsyncTask on the caller's thread means loads and refreshes are done when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The durations are later shown as times: 65000 ms is 65 s, shown as "01:05", and 3725000
        // ms is 1 h 2 min 5 s, shown as "01:02:05".
        trip = Media.mp4(new File(temp.getRoot(), "movies/trip.mp4"), 65000, 1920, 1080, 1);
        talk = Media.mp4(new File(temp.getRoot(), "movies/talk.mp4"), 3725000, 640, 360, 1);
        deep = Media.mp4(new File(temp.getRoot(), "movies/sub/deep.mp4"), 1000, 320, 240, 1);
        // The tests expect the folder "0" to appear as the row "Internal Storage".
        home = Media.mp4(new File(temp.getRoot(), "0/home.mp4"), 1000, 320, 240, 1);
        MediaScanner.scan(app, temp.getRoot());
        // MainActivity.videos is static and can outlive a test, so it is emptied here; the first
        // test relies on it being empty before permission is granted.
        MainActivity.videos = new ArrayList<>();
    }

    /**
     * Granting before setup makes onCreate load the media at once with no request. An entry of 0
     * stays on the home screen; any other id is clicked, and the test then waits 100 for the
     * fragment switch.
     */
    private MainActivity start(int entry) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        if (entry != 0) {
            activity.findViewById(entry).performClick();
            idle(100);
        }
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flyt_show_frag);
    }

    /**
     * The shown fragment's root can be the list itself; otherwise the folders list is looked up by
     * id inside it.
     */
    private static RecyclerView list(MainActivity activity) {
        View view = shown(activity).getView();
        return view instanceof RecyclerView ? (RecyclerView) view : (RecyclerView) view.findViewById(R.id.rv_folders);
    }

    /**
     * Names are sorted so the check does not depend on store order. The list reflects only the
     * last loadMedia call.
     */
    private static List<String> storePaths() {
        List<String> paths = new ArrayList<>();
        for (VideoItem video : MainActivity.videos) {
            paths.add(new File(video.path).getName());
        }
        Collections.sort(paths);
        return paths;
    }

    /** The action mode's menu: the menu on screen that holds the id. */
    private static Menu actionMenu(View view, int id) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        // Depth-first over the view tree; the first ActionMenuView whose menu has the item wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionMenu(((ViewGroup) view).getChildAt(i), id);
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Returns the newest dialog from any source, so for an action that opens none, the value is an
     * older dialog and is ignored by the caller.
     */
    private static Dialog clickAction(MainActivity activity, int id) {
        actionMenu(activity.getWindow().getDecorView(), id).performIdentifierAction(id, 0);
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Without access, onCreate requests it with code 12, the same code onRequestPermissionsResult
     * checks. Nothing is loaded until the grant, which then brings 4 videos and 3 folders.
     */
    @Test
    public void startAsksForStorageThenLoadsTheMediaStore() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertTrue(MainActivity.videos.isEmpty());
        assertTrue(shown(activity) instanceof HomeFragment);

        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(12, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, MainActivity.videos.size());
        assertEquals(3, MainActivity.folders.size());
    }

    @Test
    public void startWithStorageLoadsAtOnce() {
        MainActivity activity = start(0);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(4, MainActivity.videos.size());
        assertNotNull(find(MainActivity.toolbar, "Video Player"));
    }

    /**
     * First opens "All videos" from home and checks it lists all four, then starts again to check
     * the folders entry.
     */
    @Test
    public void homeEntriesOpenAllVideosAndFolders() {
        MainActivity activity = start(0);
        View screen = activity.findViewById(R.id.flyt_show_frag);
        for (String entry : new String[]{"All videos", "Folders", "Rate us"}) {
            assertNotNull(entry, find(screen, entry));
        }
        activity.findViewById(R.id.nav_all_videos).performClick();
        idle(100);
        assertTrue(activity.getFragmentManager().findFragmentByTag("videos") instanceof VideosListFragment);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_videos)).getAdapter().getItemCount());

        activity = start(R.id.nav_folders);
        assertTrue(activity.getFragmentManager().findFragmentByTag("folders") instanceof FoldersFragment);
    }

    /**
     * By default the shadow starts any intent, so the store link is used. With checkActivities on,
     * only resolvable intents can start; registering a resolver for the web intent alone makes the
     * store link fail and the web page open.
     */
    @Test
    public void rateUsOpensTheStoreOrElseTheWebPage() {
        MainActivity activity = start(0);
        activity.findViewById(R.id.nav_rate_us).performClick();
        assertEquals("market://details?id=tallebex.tallebex", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=tallebex.tallebex"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.nav_rate_us).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * home is played, so Internal Storage shows no badge, while Movies has two unplayed videos and
     * shows one. "2 Videos" leaves out deep, which has its own folder. Opening Movies adds one
     * back-stack entry and saves the folder list's scroll state.
     */
    @Test
    public void folderRowsAndATapOpensTheFolderVideos() {
        PlaybackPrefs.setPlayed(app, true, idOf(app, home));
        MainActivity activity = start(R.id.nav_folders);
        View movies = row(list(activity), "Movies");
        assertEquals("2 Videos", text(movies, R.id.tv_total_videos));
        assertEquals(View.VISIBLE, movies.findViewById(R.id.tv_folder_new).getVisibility());
        View internal = row(list(activity), "Internal Storage");
        assertEquals("1 Video", text(internal, R.id.tv_total_videos));
        assertEquals(View.GONE, internal.findViewById(R.id.tv_folder_new).getVisibility());

        press(list(activity), "Movies", false);
        assertTrue(activity.getFragmentManager().findFragmentByTag("open_folder") instanceof VideosListFragment);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertNotNull(MainActivity.listState);
        RecyclerView videos = (RecyclerView) activity.findViewById(R.id.rv_videos);
        assertEquals(2, videos.getAdapter().getItemCount());
        assertNull(find(videos, "deep"));
    }

    /**
     * The new "Alpha" folder is scanned after start, so only the refresh can show it. Internal
     * Storage stays first and the rest follow by name. The badges match play state: home and deep
     * are played, while Alpha and Movies hold unplayed videos.
     */
    @Test
    public void swipeRefreshRescansAndSortsByName() throws IOException {
        PlaybackPrefs.setPlayed(app, true, idOf(app, home));
        PlaybackPrefs.setPlayed(app, true, idOf(app, deep));
        MainActivity activity = start(R.id.nav_folders);
        MediaScanner.scan(app, Media.mp4(new File(temp.getRoot(), "Alpha/new.mp4"), 1000, 320, 240, 1).getParentFile());
        ((FoldersFragment) shown(activity)).onRefresh();
        idle(100);
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.tv_folder_name));
        }
        // Internal Storage stays first; the other folders follow by name.
        assertEquals(Arrays.asList("Internal Storage", "Alpha", "Movies", "Sub"), names);
        int[] badges = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < badges.length; i++) {
            assertEquals(names.get(i), badges[i], list.getChildAt(i).findViewById(R.id.tv_folder_new).getVisibility());
        }
    }

    /**
     * Adds an "Old" folder with one video. A long press on Movies starts selection, after which
     * short presses toggle rows: Internal Storage is added and removed again, leaving Movies and
     * Old, and their details sum trip, talk and gone.
     */
    @Test
    public void selectedFoldersShowDetailsAndDelete() throws IOException {
        File gone = Media.mp4(new File(temp.getRoot(), "old/gone.mp4"), 1000, 320, 240, 1);
        MediaScanner.scan(app, gone.getParentFile());
        MainActivity activity = start(R.id.nav_folders);
        View screen = activity.getWindow().getDecorView();

        press(list(activity), "Movies", true);
        assertNotNull(find(screen, "1 selected"));
        Dialog details = clickAction(activity, R.id.menu_details);
        assertEquals("movies", text(details.getWindow().getDecorView(), R.id.folder_name));
        assertEquals(trip.getParent(), text(details.getWindow().getDecorView(), R.id.folder_path));
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.total_videos));
        assertEquals(TimeFormat.formatSize(trip.length() + talk.length()), text(details.getWindow().getDecorView(), R.id.size));
        details.dismiss();

        press(list(activity), "Internal Storage", false);
        press(list(activity), "Old", false);
        assertNotNull(find(screen, "3 selected"));
        press(list(activity), "Internal Storage", false);
        assertNotNull(find(screen, "2 selected"));
        details = clickAction(activity, R.id.menu_details);
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.total_selected));
        assertEquals(TimeFormat.formatSize(trip.length() + talk.length() + gone.length()), text(details.getWindow().getDecorView(), R.id.video_size));
        details.dismiss();

        Dialog delete = clickAction(activity, R.id.menu_delete);
        assertEquals("Delete folder", text(delete.getWindow().getDecorView(), R.id.title_text));
        // From here, background tasks are held in the list instead of run, so the delete is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        delete.findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertNull(find(list(activity), "Movies"));
        assertNull(find(list(activity), "Old"));
        // The screen turns before the delete ends.
        main.recreate();
        // Deleting Movies removes only its own videos. deep, in movies/sub, and home remain in the
        // store and on disk, while the emptied "old" directory is removed.
        background.forEach(Runnable::run);
        idle(100);
        assertEquals(Arrays.asList("deep.mp4", "home.mp4"), storePaths());
        assertFalse(gone.getParentFile().exists());
        assertFalse(trip.exists() || talk.exists());
        assertTrue(deep.exists());
    }

    /**
     * trip is played and talk is not, so only talk's row shows the new badge.
     */
    @Test
    public void folderVideosShowTheirRowsAndBackMarksTheFolderSeen() {
        PlaybackPrefs.setPlayed(app, true, idOf(app, trip));
        MainActivity activity = start(R.id.nav_folders);
        press(list(activity), "Movies", false);
        assertEquals("Movies", activity.getSupportActionBar().getTitle());
        View tripRow = row(list(activity), "trip");
        assertEquals("01:05", text(tripRow, R.id.tv_duration));
        assertEquals("1920x1080", text(tripRow, R.id.tv_resolution));
        assertEquals(View.GONE, tripRow.findViewById(R.id.tv_title_new).getVisibility());
        View talkRow = row(list(activity), "talk");
        assertEquals("01:02:05", text(talkRow, R.id.tv_duration));
        assertEquals(View.VISIBLE, talkRow.findViewById(R.id.tv_title_new).getVisibility());
        // A row that showed a played video shows the badge again when it is reused.
        RecyclerView videos = list(activity);
        // Binding the same holder first to trip, then to talk, checks that a hidden badge is shown
        // again, not left hidden from the earlier binding.
        RecyclerView.ViewHolder reused = videos.getAdapter().createViewHolder(videos, 0);
        videos.getAdapter().bindViewHolder(reused, videos.getChildAdapterPosition(tripRow));
        videos.getAdapter().bindViewHolder(reused, videos.getChildAdapterPosition(talkRow));
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.tv_title_new).getVisibility());

        // Once talk is also played, returning to the folders must read the play state again for
        // the Movies badge to disappear.
        PlaybackPrefs.setPlayed(app, true, idOf(app, talk));
        shown(activity).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertTrue(shown(activity) instanceof FoldersFragment);
        assertEquals(View.GONE, row(list(activity), "Movies").findViewById(R.id.tv_folder_new).getVisibility());
    }

    /**
     * The toolbar's ImageButton is its navigation arrow, and pressing it from All videos lands on
     * the folders screen.
     */
    @Test
    public void allVideosTitleAndToolbarArrowBack() {
        MainActivity activity = start(R.id.nav_all_videos);
        assertEquals("All videos", activity.getSupportActionBar().getTitle());
        for (int i = 0; i < MainActivity.toolbar.getChildCount(); i++) {
            if (MainActivity.toolbar.getChildAt(i) instanceof ImageButton) {
                MainActivity.toolbar.getChildAt(i).performClick();
            }
        }
        idle(100);
        assertTrue(shown(activity) instanceof FoldersFragment);
    }

    /**
     * The player receives the whole list in the "video_info" bundle plus the index of the tapped
     * item, and the tap records that id as played.
     */
    @Test
    public void tapPlaysTheVideoAndMarksItPlayed() {
        MainActivity activity = start(R.id.nav_all_videos);
        press(list(activity), "trip", false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        android.os.Bundle info = intent.getBundleExtra("video_info");
        List<VideoItem> list = (List<VideoItem>) info.getSerializable("video_list");
        VideoItem video = list.get(info.getInt("video_index"));
        assertEquals(trip.getPath(), video.path);
        assertTrue(PlaybackPrefs.isPlayed(app, "" + video.id));
    }

    /**
     * With write-settings access denied, a tap opens the system screen for this package and shows
     * a toast instead of playing; the video's id is never written, not even as false.
     */
    @Test
    public void withoutWriteSettingsATapOpensTheSystemScreen() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = start(R.id.nav_all_videos);
        press(list(activity), "trip", false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:tallebex.tallebex", intent.getDataString());
        assertEquals("Please allow this permission after access video player", ShadowToast.getTextOfLatestToast());
        assertFalse(PlaybackPrefs.contains(app, idOf(app, trip)));
    }

    @Test
    public void selectedVideosPlayShowDetailsAndDelete() {
        MainActivity activity = start(R.id.nav_folders);
        press(list(activity), "Movies", false);
        View screen = activity.getWindow().getDecorView();
        press(list(activity), "trip", true);
        assertNotNull(find(screen, "1 selected"));
        Dialog details = clickAction(activity, R.id.menu_details);
        View dialog = details.getWindow().getDecorView();
        assertEquals("trip.mp4", text(dialog, R.id.video_name));
        assertEquals(trip.getPath(), text(dialog, R.id.video_path));
        assertEquals("video/mp4", text(dialog, R.id.video_mime));
        assertEquals("1920x1080", text(dialog, R.id.video_resolution));
        assertEquals("01:05", text(dialog, R.id.video_duration));
        assertEquals(TimeFormat.formatSize(trip.length()), text(dialog, R.id.video_size));
        // The file time is rounded down to a whole second before formatting; for example, 1234567
        // ms becomes 1234000.
        assertEquals(TimeFormat.formatDate(trip.lastModified() / 1000 * 1000), text(dialog, R.id.video_date_added));
        details.dismiss();
        clickAction(activity, R.id.menu_play);
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        press(list(activity), "talk", false);
        // With two videos selected, Play is hidden and Details shows a count and a total size
        // instead of one video's fields.
        assertFalse(actionMenu(screen, R.id.menu_play).findItem(R.id.menu_play).isVisible());
        details = clickAction(activity, R.id.menu_details);
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.total_selected));
        assertEquals(TimeFormat.formatSize(trip.length() + talk.length()), text(details.getWindow().getDecorView(), R.id.video_size));
        details.dismiss();
        Dialog delete = clickAction(activity, R.id.menu_delete);
        // As in the folder test, tasks are held back so the activity is recreated before the
        // delete runs; afterwards only deep and home remain.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        delete.findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // The screen turns before the delete ends.
        main.recreate();
        background.forEach(Runnable::run);
        idle(100);
        assertEquals(Arrays.asList("deep.mp4", "home.mp4"), storePaths());
        assertFalse(trip.exists() || talk.exists());
    }

    /**
     * Clearing app data in the directory above the cache removes everything except lib, including
     * nested folders such as files/deep, and leaves lib's contents in place.
     */
    @Test
    public void clearAppDataKeepsOnlyLib() throws IOException {
        File data = app.getCacheDir().getParentFile();
        assertTrue(new File(data, "lib").mkdirs() && new File(data, "lib/native.so").createNewFile());
        assertTrue(new File(data, "files/deep").mkdirs() && new File(data, "files/deep/a.txt").createNewFile());
        MyApplicationReset.clearAppData(app);
        assertEquals(Arrays.asList("lib"), Arrays.asList(data.list()));
        assertTrue(new File(data, "lib/native.so").exists());
    }
}
