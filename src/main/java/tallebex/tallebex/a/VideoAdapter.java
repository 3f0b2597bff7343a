/*
 * Binds a list of VideoItem objects to rows of a RecyclerView, showing title, duration, resolution
 * and a thumbnail that Glide loads from the file path. The selection background follows the public
 * selectedItems map, keyed by adapter position, which the owning screen changes before notifying.
 * The "new" badge stays visible until PlaybackPrefs reports that the video's id was played. The
 * constructor also builds a Picasso instance with a VideoThumbnailHandler registered as a request
 * handler.
 */
package tallebex.tallebex.a;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import tallebex.tallebex.R;
import tallebex.tallebex.Utils.UriHelper;
import tallebex.tallebex.Utils.VideoThumbnailHandler;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.VideoItem;

public final class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    public List<VideoItem> videos;
    public SparseBooleanArray selectedItems = new SparseBooleanArray();

    VideoThumbnailHandler requestHandler;
    Picasso picasso;

    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;

        requestHandler = new VideoThumbnailHandler();
        // Uses the application context so the long-lived Picasso instance does not hold on to the
        // activity.
        picasso = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(requestHandler).build();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_item, viewGroup, false));
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        VideoItem video = videos.get(position);
        holder.titleView.setText(video.title);
        holder.durationView.setText(video.duration);
        holder.resolutionView.setText(video.resolution);
        Uri uri = UriHelper.getUri(context, new File(video.path));
        ThumbnailTarget target = new ThumbnailTarget();
        target.uri = uri;
        target.imageView = holder.thumbnailView;
        // Glide.with(context) ties the request to that context's lifecycle. Loading into a
        // recycled view replaces any earlier request still pending for that view.
        Glide.with(context).load(video.path).into(holder.thumbnailView);
        // Both branches set the background because a recycled row keeps the background from its
        // previous position.
        if (selectedItems.get(position, false)) {
            holder.itemLayout.setBackgroundResource(R.drawable.selected_item);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.back);
        }
        // The numeric id is turned into a string key, so id 42 is looked up as "42". The badge
        // shows only while that key is not recorded as played.
        if (PlaybackPrefs.isPlayed(context, "" + video.id)) {
            holder.newBadge.setVisibility(View.GONE);
        } else {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final int getItemCount() {
        return videos.size();
    }

    /**
     * Caches the row's child views so each bind avoids repeated lookups.
     */
    static final class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView durationView;
        TextView resolutionView;
        ImageView thumbnailView;
        ImageView newBadge;
        LinearLayout itemLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.video_item);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            resolutionView = (TextView) itemView.findViewById(R.id.tv_resolution);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_video_thumb);
            newBadge = (ImageView) itemView.findViewById(R.id.tv_title_new);
        }
    }

    /**
     * Pairs a content Uri with the image view it belongs to. As a non-static inner class, each
     * instance also holds a reference to its adapter.
     */
    public final class ThumbnailTarget {
        public Uri uri;
        public ImageView imageView;
    }

}
