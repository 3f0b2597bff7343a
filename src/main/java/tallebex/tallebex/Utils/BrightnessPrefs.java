/*
 * Reads the float stored under "brightness11" in the private "videoplayer" preferences, or 101.0
 * when none is stored.
 */
package tallebex.tallebex.Utils;

import android.content.Context;

public final class BrightnessPrefs {
    public static float getBrightness(Context context) {
        return context.getSharedPreferences("videoplayer", Context.MODE_PRIVATE).getFloat("brightness11", 101.0F);
    }
}
