/*
 * Builds minimal MP4 files for tests and gives small helpers for the Robolectric main looper and
 * for touches and texts on screen. mp4 nests boxes built by trak, box, ints and concat, and writes
 * only a moov box. It holds a movie header and one track per stream, with the video track always
 * first. row and press rely on find to locate a shown text, and press drives the list through
 * touch and idle, so timers posted by the list's touch handling run before it returns.
 */
package tallebex.tallebex;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: small MP4 files, media-store look-ups, touches and texts on screen. */
final class Media {

    /** Writes the boxes a player reads: movie header, a video track and audioTracks audio tracks. */
    static File mp4(File file, int durationMs, int width, int height, int audioTracks) throws IOException {
        // The video track is added first, so audio tracks follow it at track indexes 1, 2 and so
        // on.
        byte[] tracks = trak("vide", width, height);
        for (int i = 0; i < audioTracks; i++) {
            tracks = concat(tracks, trak("soun", 0, 0));
        }
        // Creates missing parent folders so the write does not fail when the target folder is new.
        file.getParentFile().mkdirs();
        // The mvhd body holds version and flags, creation and modification times, a timescale of
        // 1000 units per second and the duration, so durationMs is read as milliseconds. The 80
        // zero bytes fill the rest of the version-0 header.
        Files.write(file.toPath(), box("moov", box("mvhd", ints(0, 0, 0, 1000, durationMs), new byte[80]), tracks));
        return file;
    }

    private static byte[] trak(String handler, int width, int height) throws IOException {
        // The 76 zero bytes cover the tkhd fields before the size, which then follows in 16.16
        // fixed point: a width of 640 becomes 640 << 16 = 41943040.
        byte[] tkhd = box("tkhd", new byte[76], ints(width << 16, height << 16));
        // Language "und", packed in three five-bit letters.
        byte[] mdhd = box("mdhd", new byte[20], new byte[]{0x55, (byte) 0xC4, 0, 0});
        // Eight zero bytes cover version, flags and the pre-defined field. The four-letter handler
        // type follows, then 12 reserved bytes and an empty zero-terminated name.
        byte[] hdlr = box("hdlr", new byte[8], handler.getBytes("US-ASCII"), new byte[13]);
        return box("trak", tkhd, box("mdia", mdhd, hdlr));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        byte[] body = concat(parts);
        // The size counts the 4-byte size and the 4-byte type as well as the body: an mdhd with 20
        // + 4 body bytes gets 32. writeBytes keeps only the low byte of each char, so type must be
        // four ASCII letters.
        data.writeInt(8 + body.length);
        data.writeBytes(type);
        data.write(body);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            // Each value becomes four big-endian bytes, in argument order.
            new DataOutputStream(out).writeInt(value);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    static String idOf(Context context, File file) {
        // Looks up the video row whose stored file path equals the file's path, asking only for
        // its id column.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null)) {
            // Returns null when the media store has no row for the file. The cursor is closed
            // either way by the try block.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, long downTime, int action, float x, float y) {
        // Reusing the caller's downTime ties the down, move and up events into one gesture, while
        // each event takes the current time.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** The list's row that shows text. */
    static View row(RecyclerView list, String text) {
        View row = find(list, text);
        // Climbs from the matching TextView until its parent is the list, so the result is the
        // list's direct child. The text must be shown in the list, or find returns null.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A tap (or a long press) on the list row that shows text. */
    static void press(RecyclerView list, String text, boolean longPress) {
        View row = row(list, text);
        // Because the row is a direct child, its left and top are already in the list's
        // coordinates, so this aims at the row's centre.
        float x = row.getLeft() + row.getWidth() / 2F;
        float y = row.getTop() + row.getHeight() / 2F;
        long downTime = SystemClock.uptimeMillis();
        touch(list, downTime, MotionEvent.ACTION_DOWN, x, y);
        if (longPress) {
            // Holding past the long-press and tap timeouts, plus 50 ms, lets a long-press callback
            // fire before the finger lifts.
            idle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50);
        }
        touch(list, downTime, MotionEvent.ACTION_UP, x, y);
        // Waits past the double-tap window so a tap that is only confirmed once that window closes
        // has been handled when the caller checks.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** The shown TextView under view whose text is text, or null. */
    static TextView find(View view, String text) {
        // isShown also rejects a view hidden through any ancestor. contentEquals compares against
        // the CharSequence as shown.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first in child order and returns the first match, so an earlier shown
            // copy of the same text wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View view, int id) {
        // The cast also serves buttons, which are TextViews, as used for the play/pause and scale
        // labels.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
