/*
 * Checks rules that the screens rest on by calling them directly, with no activity. TimeFormat
 * turns millisecond strings and byte counts into text. GestureHandler.onScroll reports vertical
 * drags by side and as a fraction of the screen height, and reports sideways drags as a direction.
 * VerticalSeekBar maps only the touch-down point to progress.
 */
package tallebex.tallebex;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tallebex.tallebex.Utils.GestureCallback;
import tallebex.tallebex.Utils.GestureHandler;
import tallebex.tallebex.Utils.TimeFormat;
import tallebex.tallebex.Utils.VerticalSeekBar;

import static org.junit.Assert.assertEquals;

/** Rules that the screens rest on: time and size texts, the gesture sides and thresholds, the level bar. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void durationsAndSizesAsText() {
        // Null gives an empty string. 59999 ms shows as 00:59, so times are cut to whole seconds,
        // and surrounding spaces are trimmed before parsing.
        assertEquals("", TimeFormat.formatDuration(null));
        assertEquals("00:59", TimeFormat.formatDuration("59999"));
        assertEquals("01:00", TimeFormat.formatDuration(" 60000 "));
        assertEquals("1023 B", TimeFormat.formatSize(1023));
        // 1536 bytes is 1.5 × 1024, so units step by 1024 and show one decimal. 1023 still shows
        // in bytes.
        assertEquals("1.5 KB", TimeFormat.formatSize(1536));
        assertEquals("1.0 MB", TimeFormat.formatSize(1024 * 1024));
    }

    @Test
    public void gesturesReportOnlyPastSixtyPixelsAndOffTheMidpoint() {
        final List<String> calls = new ArrayList<>();
        GestureHandler handler = new GestureHandler(RuntimeEnvironment.getApplication(), new GestureCallback() {
            @Override
            public void onSingleTap() {
            }

            @Override
            public void onVerticalScroll(float distance, int side) {
                calls.add(side + ":" + distance);
            }

            @Override
            public void onHorizontalScroll(boolean forward) {
                calls.add("forward:" + forward);
            }
        });
        int middle = GestureHandler.getScreenWidth(RuntimeEnvironment.getApplication()) / 2;
        float height = GestureHandler.getScreenHeight(RuntimeEnvironment.getApplication());
        // Each call passes the start event and the current event, with zero distances. Only the
        // two positions matter here.
        handler.onScroll(at(middle, 300), at(middle, 200), 0, 0);
        // A 100 px drag on the midpoint and a 50 px rise at the left edge add nothing to calls.
        handler.onScroll(at(10, 300), at(10, 250), 0, 0);
        // A rise of half the screen height at the left reports side 1 with 0.5, so distance is the
        // rise divided by the screen height.
        handler.onScroll(at(10, 300), at(10, 300 - height / 2), 0, 0);
        // A fall of a quarter of the height just right of the middle reports side 2 with -0.25.
        // Downward drags are negative.
        handler.onScroll(at(middle + 10, 100), at(middle + 10, 100 + height / 4), 0, 0);
        // Moving 100 px left while drifting 10 px down counts as sideways and reports forward
        // false.
        handler.onScroll(at(200, 100), at(100, 110), 0, 0);
        assertEquals(Arrays.asList("1:0.5", "2:-0.25", "forward:false"), calls);
    }

    private static MotionEvent at(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    @Test
    public void levelBarMapsTheTopToMaxAndIgnoresMoves() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.layout(0, 0, 20, 200);
        // On a 200 px tall bar with max 100, a touch at y = 50 lies 150 px above the bottom: 150 /
        // 200 × 100 = 75.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
        assertEquals(75, bar.getProgress());
        // A move to y = 150 would mean 25, but the progress stays 75.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 150, 0));
        assertEquals(75, bar.getProgress());
    }
}
