package tallebex.tallebex.Widgets;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback state in the private "VIDEOPLAYERS" preferences, the file that VideoPlayerActivity and
 * AdClickCounter read.
 */
public final class PlaybackPrefs {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("VIDEOPLAYERS", Context.MODE_PRIVATE);
    }

    // VideoPlayerActivity.onPrepared reads "lptrack" + id back with getLong.
    public static void savePosition(Context context, int position, String id) {
        preferences(context).edit().putLong("lptrack" + id, position).apply();
    }

    public static void setAlwaysStartTrack(Context context, boolean always) {
        preferences(context).edit().putBoolean("AlwaseStartTrack", always).apply();
    }

    public static void setPlayed(Context context, boolean played, String id) {
        preferences(context).edit().putBoolean(id, played).apply();
    }

    public static boolean isPlayed(Context context, String id) {
        return preferences(context).getBoolean(id, false);
    }

    // Whether the id was ever recorded by setPlayed.
    public static boolean contains(Context context, String id) {
        return preferences(context).contains(id);
    }
}
