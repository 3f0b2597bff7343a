/*
 * Turns touch gestures into GestureCallback calls: a single tap, a horizontal swipe direction, or
 * a vertical swipe on the left or right half of the screen. onScroll measures the whole
 * displacement from the gesture's first down event rather than the per-event delta. It ignores
 * movement of 60 pixels or less on the dominant axis.
 */
package tallebex.tallebex.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private GestureCallback callback;
    private Context context;

    public GestureHandler(Context context, GestureCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        callback.onSingleTap();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector calls this many times during one drag, so past the threshold the
        // callback fires on every move. scrollX is negative when the finger has moved right, which
        // is reported as forward.
        final float scrollX = e1.getRawX() - e2.getRawX();
        final float scrollY = e1.getRawY() - e2.getRawY();

        if (Math.abs(scrollX) > Math.abs(scrollY)) {
            if (Math.abs(scrollX) > 60) {
                callback.onHorizontalScroll(scrollX < 0);
            }
        } else {
            if (Math.abs(scrollY) > 60) {
                // 2.5 / 5 is half the width, and a start exactly on the middle matches neither
                // branch. Example: a 384-pixel upward drag on a 1920-pixel-high screen gives 384 /
                // 1920 = 0.2; downward drags give negative values.
                if (e1.getX() < getScreenWidth(this.context) * 2.5 / 5) {
                    callback.onVerticalScroll(scrollY / getScreenHeight(this.context), 1);
                } else {
                    if (e1.getX() > getScreenWidth(this.context) * 2.5 / 5) {
                        callback.onVerticalScroll(scrollY / getScreenHeight(this.context), 2);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Queries the default display on every call; a vertical swipe makes up to three such queries
     * per event.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
