/*
 * Shows the folder list shared through MainActivity and opens a folder's video list when a row is
 * tapped. A long press starts a contextual action mode in which taps toggle selection and the menu
 * offers delete or details. Touches reach this code through a gesture detector fed from
 * onInterceptTouchEvent, which sends single taps to onClick and long presses to starting the
 * action mode. Selection lives in the adapter, keyed by position, and is cleared when the mode
 * ends. Deleting and refreshing both run DeleteFoldersTask, which removes media-store rows and
 * directories in the background and then asks MainActivity to reload media.
 */
package tallebex.tallebex.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tallebex.tallebex.MainActivity;
import tallebex.tallebex.R;
import tallebex.tallebex.Utils.MyRecyclerView;
import tallebex.tallebex.Utils.TimeFormat;
import tallebex.tallebex.Utils.VideoLoader;
import tallebex.tallebex.Widgets.AdClickCounter;
import tallebex.tallebex.a.FolderAdapter;
import tallebex.tallebex.b.Folder;

public class FoldersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {

    /**
     * Starts as an empty placeholder and is replaced in onCreateView by the list shared with
     * MainActivity and the adapter.
     */
    private List<Folder> folders = new ArrayList<>();
    private MyRecyclerView recyclerView;
    private FolderAdapter adapter;
    private Context context;
    private View rootView;
    /**
     * Non-null only while the contextual mode is active; while it is set, taps toggle selection
     * instead of opening folders.
     */
    private ActionMode actionMode;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    private SwipeRefreshLayout swipeRefresh;
    AdClickCounter adClickCounter;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // listState stays null until a folder has been opened from this list, so nothing is
        // restored on first display.
        if (MainActivity.listState != null && recyclerView != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(MainActivity.listState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        // This field, the adapter and MainActivity.folders refer to the same list object, so a
        // change through one is seen by the others.
        folders = MainActivity.folders;
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        adapter = new FolderAdapter(context, folders);
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.rv_folders);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // relaying itself out on each change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Registers this fragment so every touch on the list passes through onInterceptTouchEvent
        // and reaches the gesture detector.
        recyclerView.addOnItemTouchListener(this);

        adClickCounter = new AdClickCounter(getActivity());

        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, new FolderGestureListener());

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // Posted to the view's queue so it runs once the layout is attached, making sure the
        // refresh spinner starts hidden.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Finishing the mode triggers onDestroyActionMode, which clears the selection before the
        // screen goes to the background.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(this.getResources().getString(R.string.app_name));
    }

    public static FoldersFragment newInstance() {
        return new FoldersFragment();
    }

    @Override
    public void onClick(View view) {
        // The view is null when a tap lands outside every row; in that case the id falls back to 0
        // and nothing after the ad is done.
        if (view != null) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }

        // The ad is requested on every call, before the id is checked, including taps in empty
        // space.
        StartAppAd.showAd(getActivity());
        int id = view != null ? view.getId() : 0;

        if (id == R.id.folder_item) {
            int position = MyRecyclerView.positionOf(view);
            // Inside the action mode a tap only toggles the row, and removing the last selected
            // row ends the mode.
            if (actionMode != null) {
                toggleSelection(position);
                if (adapter.selectedItems.size() == 0) {
                    actionMode.finish();
                }
            } else {

                // The opened fragment receives the folder's path, name and list position as its
                // arguments.
                Bundle openFolder = new Bundle();
                openFolder.putString("folder_path", folders.get(position).path);
                openFolder.putString("folder_name", folders.get(position).name);
                openFolder.putInt("folder_position", position);

                Fragment videosListFragment = new VideosListFragment();
                videosListFragment.setArguments(openFolder);

                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, 0)
                        .replace(R.id.flyt_show_frag, videosListFragment, "open_folder");
                // The transaction goes on the back stack only when the stack is empty. With a
                // count of 0 it is added, so Back returns here. With a count of 1 it is committed
                // without adding, and Back pops the existing entry.
                int stackEntryCount = getFragmentManager().getBackStackEntryCount();
                if (stackEntryCount > 0) {
                    transaction.commit();
                } else {
                    transaction.addToBackStack(null)
                            .commit();
                }
                // Saves the scroll position so onViewStateRestored can put the list back where it
                // was when the user returns.
                MainActivity.listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }
    }

    private void toggleSelection(int position) {
        // Deselecting deletes the key rather than storing false, so size() always equals the
        // number of selected rows, which the title shows.
        if (adapter.selectedItems.get(position, false)) {
            adapter.selectedItems.delete(position);
        } else {
            adapter.selectedItems.put(position, true);
        }
        // Rebinding just this row updates its background without redrawing the whole list.
        adapter.notifyItemChanged(position);
        actionMode.setTitle(getString(R.string.selected_count, this.adapter.selectedItems.size()));
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // The detector only observes touches; returning false lets the RecyclerView keep handling
        // scrolling itself.
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cab_folders, menu);
        // Returning true lets the mode start, with the delete and details menu.
        return true;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Copies the selected positions in ascending key order, because selection changes while
        // dialogs are open would otherwise alter what is acted on.
        final List selected = new ArrayList(adapter.selectedItems.size());
        for (int i = 0; i < adapter.selectedItems.size(); i++) {
            selected.add(adapter.selectedItems.keyAt(i));
        }
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                adClickCounter.loadAdClickCount();
                    View deleteLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_delete, null);
                    TextView messageView = (TextView) deleteLayout.findViewById(R.id.message);
                    TextView titleView  = (TextView) deleteLayout.findViewById(R.id.title_text);
                    titleView.setText(getResources().getString(R.string.delete_folder));
                    messageView.setText(getResources().getString(R.string.this_will_delete_folder));
                    Button okButton     = (Button) deleteLayout.findViewById(R.id.btn_ok);
                    Button cancelButton = (Button) deleteLayout.findViewById(R.id.btn_cancel);
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(deleteLayout);
                    dialog.show();
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            List paths = new ArrayList();
                            // Removes from the highest position down so earlier removals do not
                            // shift the positions still to be removed. With [1, 3] selected, 3
                            // goes first and then 1; going forward, removing 1 would make index 3
                            // point at what had been item 4.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                int pos = (Integer) selected.get(i);
                                // The path must be read before removal because folders and
                                // adapter.folders are the same list.
                                paths.add(folders.get(pos).path);
                                adapter.folders.remove(pos);
                                adapter.notifyItemRemoved(pos);
                            }
                            // The directories and their media-store rows are removed in the
                            // background; ending the mode then clears the selection.
                            new DeleteFoldersTask().execute(new List[]{paths});
                            dialog.dismiss();
                            mode.finish();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                return true;
            }
            case R.id.menu_details: {
                adClickCounter.loadAdClickCount();
                    View detailsLayout;
                    Button okButton;
                    // With one folder selected the full details are shown, and the loop runs
                    // exactly once.
                    if (adapter.selectedItems.size() == 1) {
                        detailsLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_folder, null);
                        TextView folderNameView = (TextView) detailsLayout.findViewById(R.id.folder_name);
                        TextView folderPathView = (TextView) detailsLayout.findViewById(R.id.folder_path);
                        TextView totalVideosView = (TextView) detailsLayout.findViewById(R.id.total_videos);
                        TextView totalSizeView  = (TextView) detailsLayout.findViewById(R.id.size);
                        okButton                = (Button) detailsLayout.findViewById(R.id.btn_ok);
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            int pos = (Integer) selected.get(i);
                            folderNameView.setText(folders.get(pos).name);
                            folderPathView.setText(folders.get(pos).path);
                            totalVideosView.setText(String.format(Locale.US, "%d", folders.get(pos).videoCount));
                            totalSizeView.setText(TimeFormat.formatSize(folders.get(pos).totalSize));
                        }
                    } else {
                        detailsLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_multiple_folder, null);
                        int totalFolders = this.adapter.selectedItems.size();
                        TextView totalSizeView  = (TextView) detailsLayout.findViewById(R.id.video_size);
                        okButton                = (Button) detailsLayout.findViewById(R.id.btn_ok);
                        TextView totalSelected  = (TextView) detailsLayout.findViewById(R.id.total_selected);
                        totalSelected.setText("" + totalFolders);
                        long directory_size = 0;
                        // Sums the byte totals of the chosen folders; for example, folders of 100
                        // and 250 bytes give 350, which is then formatted for display.
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            directory_size += folders.get((Integer) selected.get(i)).totalSize;
                        }
                        totalSizeView.setText(TimeFormat.formatSize(directory_size));
                    }
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(detailsLayout);
                    dialog.show();

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field makes taps open folders again, and the full redraw resets every
        // selected background.
        actionMode = null;
        adapter.selectedItems.clear();
        adapter.notifyDataSetChanged();
    }

    private final class FolderGestureListener extends GestureDetector.SimpleOnGestureListener {

        private FolderGestureListener() {
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // The view under the finger may be null; onClick handles that case.
            onClick(recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY()));
            return super.onSingleTapConfirmed(motionEvent);
        }

        @Override
        public final void onLongPress(MotionEvent motionEvent) {
            View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // A long press starts the mode only when none is active and the finger is on a row,
            // and it immediately selects that row.
            if (actionMode == null && view != null) {
                actionMode = getActivity().startActionMode(FoldersFragment.this);
                toggleSelection(MyRecyclerView.positionOf(view));
                super.onLongPress(motionEvent);
            }
        }
    }

    /**
     * Rebuilds both lists through VideoLoader into MainActivity's static fields. The folders field
     * still refers to the earlier list, which is the adapter's list; it is refilled with addAll,
     * so the adapter shows the new contents while MainActivity.folders now refers to a separate
     * list.
     */
    @Override
    public final void onRefresh() {
        folders.clear();
        VideoLoader videoLoader = new VideoLoader(getActivity());
        MainActivity.videos  = videoLoader.getVideos();
        MainActivity.folders = videoLoader.getFolders();
        ArrayList arrayList = new ArrayList();
        // Runs the task with an empty path list, so it deletes nothing and only serves to reload
        // media and stop the spinner once it finishes.
        new DeleteFoldersTask().execute(new List[]{arrayList});
        // onPreExecute has already run inside execute, so the spinner stays on until onPostExecute
        // turns it off.
        swipeRefresh.setRefreshing(true);
        folders.addAll(MainActivity.folders);
        this.adapter.notifyDataSetChanged();
        Collections.sort(FoldersFragment.this.folders, new FolderNameComparator());
    }

    final class FolderNameComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because
            // upper-case letters have lower code points.
            return ((Folder) first).name.compareTo(((Folder) second).name);
        }
    }

    public final class DeleteFoldersTask extends AsyncTask {
        // Taken when the task is made, since the fragment may be detached before the task ends.
        private final MainActivity activity = (MainActivity) getActivity();

        @Override
        protected final void onPreExecute() {
            swipeRefresh.setRefreshing(false);
        }

        @Override
        @SafeVarargs
        protected final Object doInBackground(Object... params) {
            List[] pathLists = (List[]) params;
            VideoLoader videoLoader = new VideoLoader(activity);
            Iterator iterator;
            String parent;
            File file;
            // Only the first list passed to execute is read; each element is a directory path.
            for (iterator = pathLists[0].iterator(); iterator.hasNext(); ) {
                parent = (String) iterator.next();
                file = new File(parent);
                if (file.exists() && file.isDirectory()) {
                    ContentResolver contentResolver = videoLoader.context.getContentResolver();
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // The LIKE prefix also matches sibling folders and subfolders. For "/a/b" it
                    // matches "/a/b2/x.mp4" and "/a/b/c/x.mp4" as well as "/a/b/x.mp4".
                    Cursor cursor = contentResolver.query(uri,
                            new String[]{"_id", "_data"},
                            "_data Like ?", new String[]{parent + "%"},
                            "date_added DESC");
                    assert cursor != null;
                    while (cursor.moveToNext()) {
                        // Keeps only rows whose direct parent equals the folder, compared without
                        // regard to case. From the example above, only "/a/b/x.mp4" is deleted.
                        if (new File(cursor.getString(cursor.getColumnIndexOrThrow("_data"))).getParent().equalsIgnoreCase(parent)) {
                            long id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                            contentResolver.delete(ContentUris.withAppendedId(uri,
                                    id),
                                    null, null);
                        }
                    }
                    cursor.close();
                }
                // File.delete removes a directory only when it is empty, and it returns false for
                // a path that does not exist.
                file.delete();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread once the background work ends, so the activity can reload
            // its media and update the UI.
            activity.loadMedia(true);
            swipeRefresh.setRefreshing(false);
        }
    }
}
