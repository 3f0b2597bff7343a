/*
 * Accumulates stats for one folder: the count and the byte total grow one video at a time.
 * Equality depends on name alone, so two folders with the same name but different paths are equal.
 */
package tallebex.tallebex.b;

public class Folder {

    public String path;
    public Boolean isNew = false;
    public String name = null;
    public long videoCount = 0;
    public long totalSize = 0;

    public final void incrementVideoCount() {
        videoCount++;
    }

    public final void addSize(long videoSize) {
        totalSize += videoSize;
    }

    @Override
    public boolean equals(Object o) {
        // isAssignableFrom also accepts subclasses of Folder.
        if (o == null || !Folder.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        Folder folder = (Folder) o;
        if (name != null) {
            return name.equals(folder.name);
        }
        return folder.name == null;
    }

}
