/*
 * Lists videos and acts on them: in folder mode it queries the media store for the folder named in
 * the arguments, otherwise it reuses the activity's shared list, and a VideoAdapter shows
 * whichever list results. Touches on the RecyclerView pass through a gesture detector that sends
 * confirmed taps to onClick and long presses to a contextual action mode. Selection lives in
 * adapter.selectedItems, keyed by row position, and the action-mode callbacks read it to play,
 * show details or delete. The back key and the toolbar arrow both call returnToFolders, which may
 * clear the folder's new flag before showing the folder list.
 */
package tallebex.tallebex.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tallebex.tallebex.MainActivity;
import tallebex.tallebex.R;
import tallebex.tallebex.Utils.MyRecyclerView;
import tallebex.tallebex.Utils.TimeFormat;
import tallebex.tallebex.Utils.VideoLoader;
import tallebex.tallebex.VideoPlayerActivity;
import tallebex.tallebex.Widgets.AdClickCounter;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.a.VideoAdapter;
import tallebex.tallebex.b.Folder;
import tallebex.tallebex.b.VideoItem;

/**
 * Shows either the videos of one folder, when arguments are given, or the shared
 * MainActivity.videos list otherwise. Tap plays a video, and long press starts a contextual
 * action mode for multi-select.
 */
public class VideosListFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {

    /**
     * Adapter positions index straight into this list, so every position-based lookup below
     * assumes it stays in the adapter's row order.
     */
    private List<VideoItem> videos = new ArrayList<>();

    private MyRecyclerView recyclerView;
    private VideoAdapter adapter;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set by a long press and cleared in onDestroyActionMode; while it is non-null, taps toggle
     * selection instead of playing.
     */
    private ActionMode actionMode;
    private View rootView;
    private Context context;
    /**
     * Null means all-videos mode; onResume reads it again to pick the action bar title.
     */
    private Bundle arguments;
    AdClickCounter adClickCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate root_view from layout
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_videos_list, container, false);

        // instantiate data
        arguments = getArguments();
        // Folder mode needs the keys folder_path, folder_name and folder_position; only
        // folder_path is read here.
        if (arguments != null) {
            VideoLoader videoLoader = new VideoLoader(getActivity());
            String folderPath = arguments.getString("folder_path");
            List<VideoItem> videos = new ArrayList<>();

            // The LIKE prefix match also returns subfolders and sibling folders whose names start
            // the same way, so the loop below filters again. DATE_ADDED DESC puts the newest
            // videos first.
            Cursor cursor = videoLoader.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoLoader.PROJECTION,
                    MediaStore.Video.Media.DATA + " Like ?", new String[]{folderPath + "%"},
                    MediaStore.Video.Media.DATE_ADDED + " DESC");

            assert cursor != null;

            while (cursor.moveToNext()) {

                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                File file = new File(path);
                String parentDir = file.getParent();

                // check if video is in folder path
                if (!parentDir.equalsIgnoreCase(folderPath)) {
                    continue;
                }
                VideoItem video = new VideoItem();
                video.id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
                video.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                video.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                // DATE_ADDED is stored in seconds, so it is multiplied by 1000 to get the
                // milliseconds passed to formatDate.
                video.dateAdded = TimeFormat.formatDate(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))) * 1000);
                video.duration = TimeFormat.formatDuration(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                video.resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                // The raw byte count is kept alongside the formatted text because the
                // multi-selection details dialog sums it.
                video.size = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                video.sizeFormatted = TimeFormat.formatSize(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))));
                video.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                videos.add(video);
            }
            cursor.close();
            // The local list shadows the field of the same name, so this assignment is what
            // publishes the query result.
            this.videos = videos;
        } else {
            // This shares the same list object as MainActivity.videos rather than copying it.
            videos = MainActivity.videos;
        }

        // set data and list adapter
        adapter = new VideoAdapter(context, videos);

        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.rv_videos);

        // Its count is loaded again before each action-mode menu action.
        adClickCounter = new AdClickCounter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Registering this fragment lets onInterceptTouchEvent see every touch on the list.
        recyclerView.addOnItemTouchListener(this);
        // Turns the raw touch events passed to onInterceptTouchEvent into single taps and long presses.
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        //get correct actionbar
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //attach back press on toolbar
        MainActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow takes the same path as the back key in onResume.
                returnToFolders();
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        // Finishing the mode runs onDestroyActionMode, which clears the selection so it is not
        // kept while the fragment is paused.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // set the actionbar title accordingly
        if (arguments != null) {
            ((MainActivity) getActivity()).setActionBarTitle(capitalize(arguments.get("folder_name").toString()));
        } else {
            ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.all_videos));
        }
        // get back to Folders on back key
        getView().setFocusableInTouchMode(true);
        // Key events reach the listener only while the view has focus, and setFocusableInTouchMode
        // is what lets it take focus on a touch screen.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back arrives as a down and an up event; acting only on the up runs
                // returnToFolders once, and returning true stops the activity from also handling
                // it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    returnToFolders();
                    return true;
                }
                return false;
            }
        });
        // Rebinds every row each time the fragment comes back to the front.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Sets no arguments, so an instance made here always runs in all-videos mode.
     */
    public static VideosListFragment newInstance() {
        return new VideosListFragment();
    }

    @Override
    public void onClick(View v) {

        // Runs on every confirmed tap, including taps over no row, where v is null.
        StartAppAd.showAd(getActivity());

        if (v != null && v.getId() == R.id.video_item) {
            // In action mode, a tap changes only the selection; deselecting the last item ends the
            // mode.
            int position = MyRecyclerView.positionOf(v);
            if (actionMode != null) {
                // add selection for CAB and return
                toggleSelection(position);
                // Invalidating re-runs onPrepareActionMode, so the play item is shown or hidden to
                // match the new selection count.
                actionMode.invalidate();
                if (adapter.selectedItems.size() == 0) {
                    actionMode.finish();
                }
                return;
            }else {
                playVideo(position);
            }
        }
    }

    private void playVideo(int position) {
        // getActivity() is null once the fragment is detached, and a negative position means the
        // tap did not map to a bound row; both cases do nothing.
        if (!isAdded() || position < 0) return;
        // Below Marshmallow the write-settings grant is not checked, so the player starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            if (videos.get(position).path != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("video_index", position);
                // The whole list and the index travel in a bundle so the player can move between
                // videos; the cast needs the list object to be Serializable.
                bundle.putSerializable("video_list", (Serializable) videos);
                intent.putExtra("video_info", bundle);
                startActivity(intent);
                // The played flag is keyed by the video id as a string, the same key
                // returnToFolders later checks.
                PlaybackPrefs.setPlayed(getActivity(), true, videos.get(position).id + "");
            }
        } else {
            // From Marshmallow on, the player starts only if the app may write system settings;
            // otherwise the user is sent to grant it, and nothing plays until they tap again.
            if (Settings.System.canWrite(getActivity())) {
                if (rootView != null) rootView.playSoundEffect(SoundEffectConstants.CLICK);
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                if (videos.get(position).path != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("video_index", position);
                    bundle.putSerializable("video_list", (Serializable) videos);
                    intent.putExtra("video_info", bundle);
                    startActivity(intent);
                    PlaybackPrefs.setPlayed(getActivity(), true, videos.get(position).id + "");
                }
            } else {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the grant screen for this app's package specifically.
                intent.setData(Uri.parse("package:"
                        + "tallebex.tallebex"));
                startActivity(intent);
                Toast.makeText(context, "Please allow this permission after access video player",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void toggleSelection(int position) {
        // Deleting rather than storing false keeps size() equal to the number of selected rows,
        // which the title, the menu and the empty check all rely on.
        if (adapter.selectedItems.get(position, false)) {
            adapter.selectedItems.delete(position);
        } else {
            adapter.selectedItems.put(position, true);
        }
        adapter.notifyItemChanged(position);
        String title = getString(R.string.selected_count, adapter.selectedItems.size());
        actionMode.setTitle(title);
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false leaves scrolling and child touches to the RecyclerView; the detector
        // only watches the events.
        return false;
    }

    /**
     * Turns the watched touch stream into taps and long presses on the row under the finger.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {

        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only once a double tap is ruled out, and
            // findChildViewUnder returns null when the tap hits empty space.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            VideosListFragment.this.onClick(view);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press while a mode is already open, or over no row, is ignored.
            if (actionMode == null && view != null) {
                // actionMode must be set before toggleSelection, because toggleSelection writes
                // the count into the mode's title.
                actionMode = getActivity().startActionMode(VideosListFragment.this);
                toggleSelection(MyRecyclerView.positionOf(view));
                super.onLongPress(e);
            }
        }
    }

    /**
     * Empty because onInterceptTouchEvent never returns true, so RecyclerView never routes events
     * here.
     */
    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cab_videos, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Item 0 is play, and it is hidden when more than one row is selected. Zero selected rows
        // never reach here, because onClick ends the mode first.
        if (adapter.selectedItems.size() == 1) {
            // show all the options
            menu.getItem(0).setVisible(true);
        } else if (adapter.selectedItems.size() > 1) {
            // don't show play option
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

        // Copies the selected positions in key order, which is ascending: rows 2, 7 and 5 selected
        // give [2, 5, 7].
        final List<Integer> selectedPositions = new ArrayList<>(adapter.selectedItems.size());
        for (int i = 0; i < adapter.selectedItems.size(); i++) {
            selectedPositions.add(adapter.selectedItems.keyAt(i));
        }

        switch (item.getItemId()) {
            case R.id.menu_play:
                adClickCounter.loadAdClickCount();
                // Play is shown only for a single selection, so the first position is the only
                // one.
                playVideo(selectedPositions.get(0));
                return true;

            case R.id.menu_details:

                adClickCounter.loadAdClickCount();

                final Button okButtonMulti;
                Dialog dialog;
                final View dialogView;
                // With exactly one selection the loop below runs once and fills the single-video
                // dialog.
                if (adapter.selectedItems.size() == 1) {
                    dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_video, null);
                    TextView videoTitle = (TextView) dialogView.findViewById(R.id.video_title);
                    TextView videoName = (TextView) dialogView.findViewById(R.id.video_name);
                    TextView videoPath = (TextView) dialogView.findViewById(R.id.video_path);
                    TextView videoDateAdded = (TextView) dialogView.findViewById(R.id.video_date_added);
                    TextView videoMime = (TextView) dialogView.findViewById(R.id.video_mime);
                    TextView videoResolution = (TextView) dialogView.findViewById(R.id.video_resolution);
                    TextView videoDuration = (TextView) dialogView.findViewById(R.id.video_duration);
                    TextView videoSize = (TextView) dialogView.findViewById(R.id.video_size);
                    okButtonMulti = (Button) dialogView.findViewById(R.id.btn_ok);

                    // update dialog
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        int position = selectedPositions.get(i);
                        videoTitle.setText(videos.get(position).title);
                        videoName.setText(videos.get(position).displayName);
                        videoPath.setText(videos.get(position).path);
                        videoDateAdded.setText(videos.get(position).dateAdded);
                        videoMime.setText(videos.get(position).mimeType);
                        videoResolution.setText(videos.get(position).resolution);
                        videoDuration.setText(videos.get(position).duration);
                        videoSize.setText(videos.get(position).sizeFormatted);
                    }
                } else {
                    // show multi details
                    dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_multiple_video, null);
                    TextView videoSize = (TextView) dialogView.findViewById(R.id.video_size);
                    okButtonMulti = (Button) dialogView.findViewById(R.id.btn_ok);
                    TextView videoSelected = (TextView) dialogView.findViewById(R.id.total_selected);

                    videoSelected.setText(adapter.selectedItems.size() + "");
                    long totalSize = 0;
                    // Sums raw byte sizes before formatting once: selections of 1000 and 2500
                    // bytes give 3500.
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        totalSize += videos.get(selectedPositions.get(i)).size;
                    }
                    videoSize.setText(TimeFormat.formatSize(totalSize));
                }
                dialog = new Dialog(getActivity());
                dialog.setContentView(dialogView);
                dialog.show();

                okButtonMulti.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return false;
            case R.id.menu_delete:
                adClickCounter.loadAdClickCount();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_delete, null);

                TextView tv = (TextView) view.findViewById(R.id.message);
                TextView titleText = (TextView) view.findViewById(R.id.title_text);

                titleText.setText(getResources().getString(R.string.delete_video));
                tv.setText(getResources().getString(R.string.this_will_delete_video));

                Button ok = (Button) view.findViewById(R.id.btn_ok);
                Button cancel = (Button) view.findViewById(R.id.btn_cancel);

                final Dialog deleteDialog = new Dialog(getActivity());
                deleteDialog.setContentView(view);
                deleteDialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Long> ids = new ArrayList<>();
                        // Walks positions from highest to lowest, so removing row 7 before rows 5
                        // and 2 leaves the lower indices pointing at the same items.
                        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                            int position = selectedPositions.get(i);
                            ids.add(videos.get(position).id);

                            // rm from recyclerview
                            adapter.videos.remove(position);
                            adapter.notifyItemRemoved(position);
                        }
                        // The ids are collected before the rows are removed, and the media store
                        // deletes run off the UI thread.
                        new DeleteVideosTask().execute(ids);
                        deleteDialog.dismiss();
                        // Finishing the mode clears the selection through onDestroyActionMode.
                        mode.finish();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });

                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // set action mode to null
        actionMode = null;
        // just for sure if something is left over
        adapter.selectedItems.clear();
        // Rebinds every row so no row keeps showing as selected.
        adapter.notifyDataSetChanged();
    }

    /**
     * Upper-cases only the first character: "movies" becomes "Movies". An empty string is returned
     * as is, and any exception, such as a null input, also returns the input unchanged.
     */
    private static String capitalize(String str) {
        String out = "";
        try {
            if (str.length() > 0)
                out = str.substring(0, 1).toUpperCase() + str.substring(1);
            else
                out = str;
        } catch (Exception e) {
            out = str;
        }
        return out;
    }

    /**
     * A raw AsyncTask whose first argument to execute must be the List<Long> of media ids.
     */
    public final class DeleteVideosTask extends AsyncTask {
        // Taken when the task is made, since the fragment may be detached before the task ends.
        private final MainActivity activity = (MainActivity) getActivity();

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] videoIds) {

            List<Long> ids = (List<Long>) videoIds[0];
            VideoLoader videoLoader = new VideoLoader(activity);

            for (Long id : ids) {
                // Each id is appended to the video content URI, so id 42 deletes the row at that
                // URI with 42 on the end.
                videoLoader.context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // update UI accordingly
            activity.loadMedia(true);
        }
    }

    final void returnToFolders() {
        // mark folder as not-new if all the videos are played from it
        Boolean allPlayed = true;
        // Stops at the first unplayed video; an empty list leaves allPlayed true.
        for (int i = 0; i < videos.size(); i++) {
            if (!PlaybackPrefs.isPlayed(getActivity(), "" + videos.get(i).id)) {
                allPlayed = false;
                break;
            }
        }
        // Only folder mode knows which folder to update; in all-videos mode this step is skipped.
        if (allPlayed && getArguments() != null) {
            int position = getArguments().getInt("folder_position");
            // The stored folder position is bounds-checked because MainActivity.folders may have
            // changed size since it was saved.
            if (position >= 0 && position < MainActivity.folders.size()) {
                Folder folder = MainActivity.folders.get(position);
                folder.isNew = false;
                // Writes the changed folder back at the same index in the shared list, and then
                // the folder list replaces this fragment in flyt_show_frag.
                MainActivity.folders.set(position, folder);
            }
        }
        // switch to folders as home
        getActivity()
                .getFragmentManager()
                .beginTransaction()
                .replace(R.id.flyt_show_frag, FoldersFragment.newInstance(), "home").commit();
    }
}
