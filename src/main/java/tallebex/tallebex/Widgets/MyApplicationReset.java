/*
 * Application subclass that records the running instance in onCreate and offers a static routine
 * that wipes the app's data directory. Everything there is deleted except the entry named "lib",
 * and directories are emptied depth-first before being removed.
 */
package tallebex.tallebex.Widgets;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class MyApplicationReset extends Application {

    /**
     * Returns the instance stored by onCreate; called before that, it builds a bare object
     * directly instead of the one the system created.
     */
    public static MyApplicationReset getInstance() {
        if (instance == null) instance = new MyApplicationReset();
        return instance;
    }

    private static MyApplicationReset instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    static public void clearAppData(Context context) {
        // clearing app data
        File cacheDirectory = context.getCacheDir();
        // The cache directory's parent is the app's own data directory, which holds the cache and
        // the other entries removed below.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteRecursive(new File(applicationDirectory, fileName));
                }
            }
        }
    }

    /**
     * Children go first because File.delete cannot remove a non-empty directory; the walk stops
     * and returns false at the first child that fails.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                 if (!deleteRecursive(new File(fileOrDirectory, child)))
                return false;
        return fileOrDirectory.delete();
    }

}
