/*
 * Loads a stored count from the app's private preferences into a static field, so every instance
 * and reader sees the value from the most recent load.
 */
package tallebex.tallebex.Widgets;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdClickCounter {

    static int adsClickLimit = 25;
    static int adsClickCount;
    Context context;

    public AdClickCounter(Context context) {
        this.context = context;
    }

    public final void loadAdClickCount() {
        SharedPreferences preferences = context.getSharedPreferences("VIDEOPLAYERS", Context.MODE_PRIVATE);
        // Yields 0 when the key has never been written.
        adsClickCount = preferences.getInt("adsclickecountvideo", 0);
    }

}
