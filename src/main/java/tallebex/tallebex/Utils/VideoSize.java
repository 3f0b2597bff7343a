/*
 * Pixel width and height pair returned by ResizeSurfaceView.computeSize; both stay zero when left
 * unset.
 */
package tallebex.tallebex.Utils;

public final class VideoSize {
    public int height;
    public int width;
}
