/*
 * Fluent wrapper around ViewCompat's property animator: wrap a view, call animate to get an
 * AnimationBuilder, then chain alpha, duration and the other steps. Each builder installs an
 * AnimatorListener that forwards the animator's start and end events to the builder's
 * startListener and endListener fields. PreDrawReadyListener hands a ViewAnimator to an
 * OnReadyListener on the first pre-draw pass after it is registered.
 */
package tallebex.tallebex.VideoPlayer;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.ViewTreeObserver;

final class ViewAnimator {
    View view;

    public ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator wrap(View view) {
        return new ViewAnimator(view);
    }

    /**
     * Each call creates a new builder with its own forwarding listener.
     */
    public final AnimationBuilder animate() {
        return new AnimationBuilder(this);
    }


    public static final class AnimationBuilder {
        /**
         * Read by AnimatorListener; when a field is null, the matching event is ignored.
         */
        AnimationListeners.OnEndListener endListener;
        AnimationListeners.OnStartListener startListener;
        final ViewPropertyAnimatorCompat animator;
        final ViewAnimator holder;

        AnimationBuilder(ViewAnimator viewAnimator) {
            this.animator = ViewCompat.animate(viewAnimator.view);
            this.holder = viewAnimator;
            this.animator.setListener(new AnimatorListener(this));
        }

        public final AnimationBuilder alpha(float value) {
            this.animator.alpha(value);
            return this;
        }

        /**
         * The translation is applied at once, not animated, and the builder then fades the view to
         * transparent through alpha(0).
         */
        public final AnimationBuilder translationY(float value) {
            View target = this.holder.view;
            if (target != null) {
                ViewCompat.setTranslationY(target, value);
            }

            return this.alpha(0.0F);
        }


        public final AnimationBuilder duration(long duration) {
            this.animator.setDuration(duration);
            return this;
        }

        /**
         * Copies the start delay of the current view's framework animator (View.animate) onto a
         * builder for the given view. It then returns another builder from next.animate() to chain
         * on that view.
         */
        public final AnimationBuilder then(View view) {
            ViewAnimator next = new ViewAnimator(view);
            AnimationBuilder nextBuilder = next.animate();
            View current = this.holder.view;
            long startDelay;
            if (current != null) {
                startDelay = current.animate().getStartDelay();
            } else {
                startDelay = 0L;
            }

            nextBuilder.animator.setStartDelay(startDelay);
            return next.animate();
        }
    }

    /**
     * onAnimationStart reaches startListener, onAnimationEnd reaches endListener, and onAnimationCancel does nothing.
     */
    static final class AnimatorListener implements ViewPropertyAnimatorListener {
        AnimationBuilder builder;

        public AnimatorListener(AnimationBuilder builder) {
            this.builder = builder;
        }

        @Override
        public final void onAnimationStart(View view) {
            if (builder != null && builder.startListener != null) {
                builder.startListener.onStart();
            }

        }

        @Override
        public final void onAnimationEnd(View view) {
            if (builder != null && builder.endListener != null) {
                builder.endListener.onEnd();
            }

        }

        @Override
        public final void onAnimationCancel(View view) {
        }
    }


    public static final class AnimationListeners {

        public interface OnEndListener {
            void onEnd();
        }

        /**
         * PreDrawReadyListener uses it to hand over the ViewAnimator once the view reaches its
         * pre-draw pass.
         */
        public interface OnReadyListener {
            void onReady(ViewAnimator viewAnimator);
        }

        public interface OnStartListener {
            void onStart();
        }
    }

    static final class PreDrawReadyListener implements ViewTreeObserver.OnPreDrawListener {
        final ViewAnimator viewAnimator;
        final ViewAnimator.AnimationListeners.OnReadyListener onReady;

        PreDrawReadyListener(ViewAnimator viewAnimator, ViewAnimator.AnimationListeners.OnReadyListener onReady) {
            this.viewAnimator = viewAnimator;
            this.onReady = onReady;
        }

        /**
         * Unregisters itself on the first pre-draw with a non-null view, so onReady runs once.
         * Returning false cancels that drawing pass, so the frame is drawn after onReady has run.
         */
        @Override
        public final boolean onPreDraw() {
            if (viewAnimator.view != null) {
                viewAnimator.view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (this.onReady != null) {
                    this.onReady.onReady(viewAnimator);
                }
            }

            return false;
        }
    }

}
