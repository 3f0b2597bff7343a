package tallebex.tallebex.VideoPlayer;

import android.view.ViewTreeObserver;

final class ViewAnimator$1 implements ViewTreeObserver.OnPreDrawListener {
    final ViewAnimator viewAnimator;
    final ViewAnimator.AnimationListeners.OnReadyListener onReady;

    ViewAnimator$1(ViewAnimator viewAnimator, ViewAnimator.AnimationListeners.OnReadyListener onReady) {
        this.viewAnimator = viewAnimator;
        this.onReady = onReady;
    }

    @Override
    public final boolean onPreDraw() {
        if (viewAnimator.view != null) {
            // The listener removes itself before calling onReady, so onReady runs at most once.
            // While view is null, the listener stays registered.
            viewAnimator.view.getViewTreeObserver().removeOnPreDrawListener(this);
            if (this.onReady != null) {
                this.onReady.onReady(viewAnimator);
            }
        }

        // Returning false cancels the current drawing pass.
        return false;
    }
}
