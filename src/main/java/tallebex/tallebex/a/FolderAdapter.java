/*
 * Binds a list of Folder objects to rows of a RecyclerView. Each row shows the name, a video count
 * label, a highlighted background when its position is selected, and a badge when the folder is
 * new. The list is held by reference, so when the owner changes it and notifies, the rows follow.
 * Selection lives in the public selectedItems map, keyed by adapter position. The owning screen
 * changes that map and then calls a notify method so the affected rows are rebound.
 */
package tallebex.tallebex.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tallebex.tallebex.R;
import tallebex.tallebex.b.Folder;

public final class FolderAdapter extends RecyclerView.Adapter {

    public List<Folder> folders;
    public SparseBooleanArray selectedItems = new SparseBooleanArray();
    private Context context;

    public FolderAdapter(Context context, List<Folder> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.folder_item, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FolderViewHolder folderHolder = (FolderViewHolder) viewHolder;
        Folder folder = folders.get(position);
        // A folder whose name is exactly "0" gets a fixed label instead of its capitalized name.
        if (folder.name.equals("0")) {
            folderHolder.folderNameView.setText("Internal Storage");
        } else {
            folderHolder.folderNameView.setText(capitalize(folder.name));
        }
        // Counts of 0 and 1 take the singular, so 0 gives "0 Video", 1 gives "1 Video" and 5 gives
        // "5 Videos".
        if (folder.videoCount <= 1) {
            folderHolder.totalVideosView.setText(folder.videoCount + " Video");
        } else {
            folderHolder.totalVideosView.setText(folder.videoCount + " Videos");
        }
        // A position missing from the map counts as unselected. The background must be set in both
        // branches because recycled rows keep their last state.
        if (selectedItems.get(position, false)) {
            folderHolder.itemLayout.setBackgroundResource(R.drawable.selected_item);
        } else {
            folderHolder.itemLayout.setBackgroundResource(R.color.back);
        }
        if (folder.isNew) {
            folderHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            folderHolder.newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public final int getItemCount() {
        return folders.size();
    }

    /**
     * Upper-cases only the first character, so "movies" becomes "Movies". An empty string comes
     * back unchanged, and a null title throws inside the try and is returned as null.
     */
    private static String capitalize(String title) {
        try {
            if (title.length() > 0) {
                return title.substring(0, 1).toUpperCase() + title.substring(1);
            }
        } catch (Exception ignored) {
        }
        return title;
    }

    /**
     * Looks up the row's child views once, when the row is created, so binding does not search the
     * layout again.
     */
    static final class FolderViewHolder extends RecyclerView.ViewHolder {

        TextView folderNameView;
        TextView totalVideosView;
        RelativeLayout itemLayout;
        ImageView newBadge;

        FolderViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.folder_item_layout);
            folderNameView = (TextView) itemView.findViewById(R.id.tv_folder_name);
            totalVideosView = (TextView) itemView.findViewById(R.id.tv_total_videos);
            newBadge = (ImageView) itemView.findViewById(R.id.tv_folder_new);
        }
    }

}
