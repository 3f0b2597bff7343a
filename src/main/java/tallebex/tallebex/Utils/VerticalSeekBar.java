/*
 * SeekBar drawn and touched vertically by turning a horizontal one: measurement and size changes
 * swap width and height, drawing rotates the canvas a quarter turn, and touches map the y
 * coordinate to progress. The top of the bar is the maximum and the bottom is zero.
 */
package tallebex.tallebex.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet _attrs, int defStyle) {
        super(context, _attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet _attrs) {
        super(context, _attrs);
    }

    @Override
    protected void onSizeChanged(int _w, int _h, int _oldw, int _oldh) {
        super.onSizeChanged(_h, _w, _oldh, _oldw);
    }

    @Override
    protected synchronized void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
        super.onMeasure(_heightMeasureSpec, _widthMeasureSpec);
        // The base measures with swapped specs, and the result is swapped back so the view takes
        // the tall shape.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas _c) {
        _c.rotate(-90);
        // Rotating by -90 degrees moves the drawing above the origin; translating by -height
        // brings it back inside the view.
        _c.translate(-getHeight(), 0);
        super.onDraw(_c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The base places the thumb with the view's narrow width; the swapped pass places it
        // along the height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            // Only press, release and cancel set progress; moves are not handled. Example: max
            // 100, height 400, touch at y 100 gives 100 - 25 = 75. Events are consumed even when
            // not handled, and a disabled bar consumes none.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(i);
                break;
        }
        return true;
    }
}
