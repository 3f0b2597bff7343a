/*
 * RecyclerView whose vertical flings are weakened, plus a static helper that reads a child view's
 * adapter position. The context field is assigned only by the one-argument constructor.
 */
package tallebex.tallebex.Utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class MyRecyclerView extends RecyclerView {

    Context context;


    public MyRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    // Damps the vertical velocity to 90%.
    @Override
    public final boolean fling(int velocityX, int velocityY) {
        // Example: a vertical velocity of 2000 is passed on as 1800, and the int cast drops any
        // fraction; horizontal velocity is unchanged.
        return super.fling(velocityX, (int)(velocityY * 0.9));
    }

    // The adapter position of a row view, read from its RecyclerView.LayoutParams.
    public static int positionOf(View view) {
        // The view must be laid out by a RecyclerView, otherwise the cast throws
        // ClassCastException.
        return ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
    }
}
