/*
 * Picasso request handler that serves requests whose URI scheme is "video" by making a mini-kind
 * frame thumbnail from the file path in the URI. Picasso is told the result was loaded from disk.
 */
package tallebex.tallebex.Utils;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public final class VideoThumbnailHandler extends RequestHandler {
    public static String SCHEME = "video";

    @Override
    public final boolean canHandleRequest(Request request) {
        return SCHEME.equals(request.uri.getScheme());
    }

    @Override
    public final Result load(Request request, int networkPolicy) throws IOException {
        return new Result(ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND), Picasso.LoadedFrom.DISK);
    }
}
