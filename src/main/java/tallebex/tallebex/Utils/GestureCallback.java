/*
 * Receives GestureHandler's results: taps, vertical swipes on side 1 (left) or 2 (right), and
 * horizontal swipe direction.
 */
package tallebex.tallebex.Utils;

public interface GestureCallback {
    void onSingleTap();

    void onVerticalScroll(float distance, int side);

    void onHorizontalScroll(boolean forward);
}
