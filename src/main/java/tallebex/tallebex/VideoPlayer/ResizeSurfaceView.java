/*
 * Surface view that sizes itself for video from the screen metrics, the available space passed in
 * and the video's own dimensions, in the modes "Stretch", "Fit Screen" or "100%"; any other mode
 * string takes the enlarged branches. applySize and zoomTo record the applied size in width and
 * height, and setZoomPercentage compares that record with the "100%" size, so one of them must run
 * first. The aspect ratio is width/height in portrait and height/width in landscape, and the
 * orientation branches of computeSize rely on that.
 */
package tallebex.tallebex.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import tallebex.tallebex.Utils.VideoSize;

public class ResizeSurfaceView extends SurfaceView {

    private boolean fitted = false;
    /**
     * These bounds start at -1 and are read back here only through their getters.
     */
    public int maxHeight = -1;
    public int maxWidth = -1;
    public int minHeight = -1;
    public int minWidth = -1;
    /**
     * Size last applied by applySize or zoomTo, -1 before either runs.
     */
    private int height = -1;
    private int width = -1;
    /**
     * Last result of setZoomPercentage, -1 before its first call.
     */
    private int videoPercentage = -1;


    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * width and height are the space available to the view. The surface buffer keeps the video's
     * own pixel size through setFixedSize while the layout scales it. The view must already have
     * layout params.
     */
    public final void applySize(float width, float height, int videoWidth, int videoHeight, String SIZE) {
            VideoSize videoSize = computeSize(width, height, videoWidth, videoHeight, SIZE);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            layoutParams.height = videoSize.height;
            layoutParams.width = videoSize.width;
            this.width = videoSize.width;
            this.height = videoSize.height;
            setLayoutParams(layoutParams);
            getHolder().setFixedSize(videoWidth, videoHeight);
            setVisibility(View.VISIBLE);
    }

    /**
     * Sets the size directly (a pinch zoom) and stores it for setZoomPercentage as applySize does.
     */
    public final void zoomTo(int width, int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = this.width = width;
        layoutParams.height = this.height = height;
        setLayoutParams(layoutParams);
    }

    /**
     * Example: in landscape a 1920x1080 video's "100%" size is 960 wide, so after zoomTo(1920,
     * 1080) the percentage is 1920 * 100 / 960 = 200. Integer division truncates, and a zero
     * "100%" size, as with non-positive video dimensions, makes the division throw.
     */
    public void setZoomPercentage(float width, float height, int videoWidth, int videoHeight) {

        DisplayMetrics displayMetrics;
        int monitorWidth;
        int monitorHeight;

        displayMetrics = getContext().getResources().getDisplayMetrics();
        monitorWidth = displayMetrics.widthPixels;
        monitorHeight = displayMetrics.heightPixels;

        VideoSize videoSize = computeSize(width, height, videoWidth, videoHeight, "100%");

        // Tall videos on a landscape screen and wide videos on a portrait screen compare heights;
        // the other two cases compare widths.
        if (videoWidth <= videoHeight) {
            if (monitorWidth > monitorHeight) {
                videoPercentage = this.height * 100 / videoSize.height;
            } else {
                videoPercentage = this.width * 100 / videoSize.width;
            }
        } else {
            if (monitorWidth <= monitorHeight) {
                videoPercentage = this.height * 100 / videoSize.height;
            } else {
                videoPercentage = this.width * 100 / videoSize.width;
            }
        }
    }

    public int getZoomPercentage() {
        return videoPercentage;
    }

    private VideoSize computeSize(float width, float height, int videoWidth, int videoHeight, String SIZE) {
        String CURRENTSIZE = null;

        VideoSize videoSize = new VideoSize();
        DisplayMetrics displayMetrics;
        int monitorWidth;
        int monitorHeight;
        int screenOffset;

        float aspectRatio;

        // "100%" starts from the fitted size and is scaled down at the end
        if ("100%".equals(SIZE)) {
            // CURRENTSIZE keeps the request after SIZE is rewritten, so the final scaling step can
            // find it.
            CURRENTSIZE = "100%";
            SIZE = "Fit Screen";
        }
        // Non-positive video dimensions return a zero size before any ratio is computed.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return videoSize;
        }

        displayMetrics = getContext().getResources().getDisplayMetrics();
        monitorWidth = displayMetrics.widthPixels;
        monitorHeight = displayMetrics.heightPixels;
        // The multiplier is zero, so screenOffset is 0 and the heights that subtract it equal
        // monitorHeight.
        screenOffset = (int) (0 * getContext().getResources().getDisplayMetrics().density);
        aspectRatio = getAspectRatio(videoWidth, videoHeight);

        // Stretch fills the whole display whatever the aspect. A display with equal width and
        // height matches neither later branch and keeps a zero size.
        if ("Stretch".equals(SIZE)) {
            videoSize.height = monitorHeight;
            videoSize.width = monitorWidth;
        } else if (monitorWidth < monitorHeight) {
            //portrait
            if (videoWidth > videoHeight) {
                // Here aspectRatio is width/height; outside Fit Screen the video takes the full
                // screen height and overflows sideways. Fit Screen example: container 1080x1920,
                // video 1920x1080, ratio 1.778; 1080 / 1.778 = 607 does not exceed 1920, so the
                // result is 1080 wide by 607 high.
                if (!"Fit Screen".equals(SIZE)) {
                    videoSize.height = monitorHeight;
                    videoSize.width = (int) (monitorHeight * aspectRatio);
                } else if (width / aspectRatio > height) {
                    videoSize.height = (int) height;
                    videoSize.width = (int) (height * aspectRatio);
                } else {
                    videoSize.height = (int) (width / aspectRatio);
                    videoSize.width = (int) width;
                }
            } else {
                if (!"Fit Screen".equals(SIZE)) {
                    videoSize.height = monitorHeight;
                    videoSize.width = (int) (monitorHeight * aspectRatio);
                } else if (height * aspectRatio > width) {
                    videoSize.height = (int) (width / aspectRatio);
                    videoSize.width = (int) width;
                } else {
                    videoSize.height = (int) height;
                    videoSize.width = (int) (height * aspectRatio);
                }
            }
        } else if (monitorWidth > monitorHeight) {
            // landscape
            if (videoWidth > videoHeight) {
                // In landscape aspectRatio is height/width, so scaledHeight is the height at full
                // monitor width.
                float scaledHeight = monitorWidth * aspectRatio;
                int fittedHeight = (int) scaledHeight;
                int differenceInHeight = monitorHeight - fittedHeight;

                if (!"Fit Screen".equals(SIZE)) {
                    // Either sign of the difference adds 1.5 times its size, giving a size larger
                    // than the fitted one. Example: monitor 2280x1080, video 1920x1080, ratio
                    // 0.5625: fitted 1282, difference -202, height 1282 + 303 = 1585, width 1585 /
                    // 0.5625 = 2817.
                    videoSize.height = (int) (fittedHeight + (differenceInHeight < 0 ? -1 : 1) * 1.5 * differenceInHeight);
                    videoSize.width = (int) (videoSize.height / aspectRatio);
                } else if (scaledHeight > monitorHeight) {
                    videoSize.height = monitorHeight - screenOffset;
                    videoSize.width = (int) (videoSize.height / aspectRatio);
                } else if (fittedHeight >= monitorHeight) {
                    videoSize.width = monitorWidth + differenceInHeight;
                    videoSize.height = (int) (fittedHeight + differenceInHeight * 1.5);
                } else {
                    videoSize.height = (int) (monitorWidth * aspectRatio);
                    videoSize.width = monitorWidth;
                }
            } else if (videoWidth == videoHeight) {
                // it's square
                videoSize.height = monitorHeight - screenOffset;
                videoSize.width = videoSize.height;
            } else if ("Fit Screen".equals(SIZE)) {
                videoSize.height = monitorHeight - screenOffset;
                videoSize.width = (int) (videoSize.height / aspectRatio);
            } else {
                videoSize.height = (int) (monitorWidth * aspectRatio);
                videoSize.width = monitorWidth;
            }
        }
        // "100%" shrinks the fitted size: it is halved in landscape or set to the container
        // dimension over 1.5 in portrait, and the other side is recomputed from aspectRatio.
        // Example: the landscape fit of 1920x1080 becomes 960 wide and 960 * 0.5625 = 540 high.
        if ("100%".equals(CURRENTSIZE)) {
            if (videoWidth > videoHeight) {
                if (monitorWidth > monitorHeight) {
                    videoSize.width = videoSize.width / 2;
                    videoSize.height = (int) (videoSize.width * aspectRatio);
                } else {
                    videoSize.width = (int) (width / 1.5);
                    videoSize.height = (int) (videoSize.width / aspectRatio);
                }
            } else {
                if (monitorWidth > monitorHeight) {
                    videoSize.height = videoSize.height / 2;
                    videoSize.width = (int) (videoSize.height / aspectRatio);
                } else {
                    videoSize.height = (int) (height / 1.5);
                    videoSize.width = (int) (videoSize.height * aspectRatio);
                }
            }
        }

        return videoSize;
    }

    /**
     * Display orientation is read on every call, so the ratio's meaning changes when the screen
     * rotates; equal sides use the landscape form.
     */
    public final float getAspectRatio(int videoWidth, int videoHeight) {
        DisplayMetrics displayMetrics;
        int monitorWidth;
        int monitorHeight;

        displayMetrics = getContext().getResources().getDisplayMetrics();
        monitorWidth = displayMetrics.widthPixels;
        monitorHeight = displayMetrics.heightPixels;

        if (monitorWidth < monitorHeight) {
            return videoWidth / (float) videoHeight;
        }
        return videoHeight / (float) videoWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }
}
