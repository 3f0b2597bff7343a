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

import com.bumptech.glide.c_2;
import com.squareup.picasso.aa;
import com.squareup.picasso.i;
import com.squareup.picasso.m;
import com.squareup.picasso.s;
import com.squareup.picasso.t;
import com.squareup.picasso.v;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tallebex.tallebex.R;
import tallebex.tallebex.Utils.UriHelper;
import tallebex.tallebex.Utils.VideoThumbnailHandler;
import tallebex.tallebex.Widgets.PlaybackPrefs;
import tallebex.tallebex.b.VideoItem;

public final class VideoAdapter extends RecyclerView.a_2 {

    private Context context;
    public List<VideoItem> videos;
    public SparseBooleanArray selectedItems = new SparseBooleanArray();

    VideoThumbnailHandler requestHandler;
    t picasso;

    /**
     * Builds a Picasso instance with VideoThumbnailHandler registered, filling every builder part
     * that is still unset with a default.
     */
    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;

        requestHandler = new VideoThumbnailHandler();

        t.a_2 builder = new t.a_2(context.getApplicationContext());
        if (requestHandler == null) {
            throw new IllegalArgumentException("RequestHandler must not be null.");
        }
        if (builder.g == null) {
            builder.g = new ArrayList();
        }
        // The builder keeps its handlers in a list, so registering the same handler twice throws.
        if (builder.g.contains(requestHandler)) {
            throw new IllegalStateException("RequestHandler already registered.");
        }
        builder.g.add(requestHandler);
        // Downloader, cache, executor and request transformer fall back to defaults only when
        // nothing was set.
        Context context1 = builder.a;
        if (builder.b == null) {
            builder.b = new s(context1);
        }
        if (builder.d == null) {
            builder.d = new m(context1);
        }
        if (builder.c == null) {
            builder.c = new v();
        }
        if (builder.f == null) {
            builder.f = t.f.a;
        }
        // Stats, dispatcher and the instance share the one memory cache, so hits and evictions are
        // counted against it.
        aa stats = new aa(builder.d);
        i dispatcher = new i(context1, builder.c, t.a, builder.b, builder.d, stats);
        picasso = new t(context1, dispatcher, builder.d, builder.e, builder.f, builder.g, stats, builder.h, builder.i, builder.j);
    }

    @Override
    public final RecyclerView.u a(ViewGroup viewGroup, int position) {
        return new VideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_item, viewGroup, false));
    }

    @Override
    public final void a(RecyclerView.u viewHolder) {
        super.a((VideoViewHolder) viewHolder);
    }

    @Override
    public final void a(RecyclerView.u viewHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        VideoItem video = videos.get(position);
        holder.titleView.setText(video.title);
        holder.durationView.setText(video.duration);
        holder.resolutionView.setText(video.resolution);
        Uri uri = UriHelper.getUri(context, new File(video.path));
        ThumbnailTarget target = new ThumbnailTarget();
        target.uri = uri;
        target.imageView = holder.thumbnailView;
        // Glide loads the thumbnail straight from the file path into the row's image view.
        c_2.b(context).a(video.path).a(holder.thumbnailView);
        // Recycled rows must have their background reset in both cases.
        if (selectedItems.get(position, false)) {
            holder.itemLayout.setBackgroundResource(R.drawable.selected_item);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.back);
        }
        // Played state is keyed by the video id as a string; the badge is hidden once the video
        // has been played.
        if (PlaybackPrefs.isPlayed(context, "" + video.id)) {
            holder.newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public final int a() {
        return videos.size();
    }

    static final class VideoViewHolder extends RecyclerView.u {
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

    public final class ThumbnailTarget {
        public Uri uri;
        public ImageView imageView;
    }

}
