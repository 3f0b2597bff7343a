package tallebex.tallebex.b;

import java.io.Serializable;

/**
 * One media-store video row. Serializable because the list travels to VideoPlayerActivity in a
 * Bundle.
 */
public class VideoItem implements Serializable {

    public long id;
    public String displayName;
    public String title;
    public String dateAdded;
    public String duration;
    public String resolution;
    public String sizeFormatted;
    public String path;
    public String mimeType;
    public long size;
}
