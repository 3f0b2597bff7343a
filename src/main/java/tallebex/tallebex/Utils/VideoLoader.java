/*
 * Loads every video that MediaStore lists on external storage, newest first, into VideoItem
 * objects with formatted date, duration and size, and keeps that list in the videos field.
 * getFolders groups the kept list by parent directory, so it sees videos only after getVideos has
 * run and returns an empty list before. A folder is flagged isNew when any of its videos has an id
 * that PlaybackPrefs does not contain.
 */
package tallebex.tallebex.Utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.Folder;
import tallebex.tallebex.b.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoLoader {

    public static final boolean enabled = true;

    public Context context;

    /**
     * getVideos reads each of these columns with getColumnIndexOrThrow, so every column it reads
     * must be listed here.
     */
    public String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE
    };

    private List<VideoItem> videos = new ArrayList<>();

    public VideoLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public final List<VideoItem> getVideos() {
        // Sorting by DATE_ADDED descending puts the newest videos first, and getFolders then
        // orders folders by their newest video.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");

        // A null cursor leaves the field unchanged, and the return then gives the previously kept
        // list, empty on the first call.
        if (cursor != null) {
            List<VideoItem> videos = new ArrayList<>();

            while (cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                item.id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
                item.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                // DATE_ADDED is stored in seconds, hence the multiplication to milliseconds before
                // formatting.
                item.dateAdded = TimeFormat.formatDate(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))) * 1000L);
                // A null duration becomes an empty string through formatDuration.
                item.duration = TimeFormat.formatDuration(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                item.resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                // The raw byte count is kept for the folder totals, and the formatted copy is kept
                // for display.
                item.size = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                item.sizeFormatted = TimeFormat.formatSize(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))));
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                videos.add(item);
            }
            this.videos = videos;
            cursor.close();
        }

        // Here videos is the field, because the local list ended with its block.
        return videos;
    }

    public final List<Folder> getFolders() {

        List<Folder> folders = new ArrayList<>();
        ArrayList<String> addedFolderPaths = new ArrayList<>();

        // Each video builds a candidate Folder counted once with its size. It is added only for a
        // path not yet seen; otherwise its count and size go onto the existing entry.
        for (VideoItem video : videos) {
            String parent = new File(video.path).getParent();
            String name = new File(parent).getName();

            Folder folder = new Folder();
            folder.name = name;
            folder.path = parent;
            folder.incrementVideoCount();
            folder.addSize(video.size);

            if (addedFolderPaths.contains(folder.path)) {

                // The path is already in folders, since both lists are appended together, so the
                // search always finds it and the start value 0 is never used.
                int index = 0;

                for (int i = 0; i < folders.size(); i++) {
                    if (folders.get(i).path.equals(folder.path)) {
                        index = i;
                        break;
                    }
                }

                folders.get(index).incrementVideoCount();
                folders.get(index).addSize(video.size);

                // isNew only changes from false to true, so one video id missing from
                // PlaybackPrefs keeps its folder flagged.
                if (!folders.get(index).isNew) {
                    if (!PlaybackPrefs.contains(context, "" + video.id)) {
                        folders.get(index).isNew = true;
                    }
                }
            } else {
                if (!folder.isNew) {
                    if (!PlaybackPrefs.contains(context, "" + video.id)) {
                        folder.isNew = true;
                    }
                }
                folders.add(folder);
                addedFolderPaths.add(folder.path);
            }
        }

        return folders;
    }
}
