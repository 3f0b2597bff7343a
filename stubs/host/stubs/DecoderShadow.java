package stubs;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's video decoder, which is not rebuilt here: a MediaPlayer shadow on
 * Robolectric's ShadowMediaPlayer that plays a file for the duration its MP4 header gives, and
 * reports the header's video size and tracks. A file it can't read fails setDataSource, as on a
 * device. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class DecoderShadow extends ShadowMediaPlayer {

    @RealObject
    private MediaPlayer realPlayer;
    private MediaScanner.Header header;
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;
    private boolean sizeReported;
    public int selectedTrack = -1;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        header = MediaScanner.Header.read(new File(uri.getPath()));
        addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo((int) header.durationMs, 0));
        super.setDataSource(context, uri);
    }

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    // The size is reported once, when playback first starts.
    @Implementation
    @Override
    protected void start() {
        super.start();
        if (!sizeReported && sizeListener != null) {
            sizeReported = true;
            sizeListener.onVideoSizeChanged(realPlayer, header.width, header.height);
        }
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return header.width;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return header.height;
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[header.handlers.size()];
        for (int i = 0; i < tracks.length; i++) {
            String handler = header.handlers.get(i);
            int type = "vide".equals(handler) ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
                    : "soun".equals(handler) ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, header.languages.get(i));
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }
        return tracks;
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTrack = index;
    }
}
