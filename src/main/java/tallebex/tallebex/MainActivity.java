package tallebex.tallebex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import tallebex.tallebex.Utils.VideoLoader;
import tallebex.tallebex.Widgets.PermissionHelper;
import tallebex.tallebex.b.Folder;
import tallebex.tallebex.b.VideoItem;
import tallebex.tallebex.fragment.HomeFragment;

/**
 * The start: a toolbar over flyt_show_frag, where HomeFragment is shown first. Holds the media
 * lists that the fragments read.
 */
public class MainActivity extends AppCompatActivity {

    // Scroll position of the folders list, kept while a folder's videos are shown.
    public static Parcelable listState;
    public static List<Folder> folders = new ArrayList<>();
    public static List<VideoItem> videos = new ArrayList<>();
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (PermissionHelper.hasStoragePermission(this)) {
            loadMedia(false);
        } else {
            PermissionHelper.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.flyt_show_frag, new HomeFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia(false);
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Reads every video and the folder list from the media store. reload is true when the store
     * has changed under a shown list (after a delete); both cases read it anew.
     */
    public void loadMedia(boolean reload) {
        VideoLoader videoLoader = new VideoLoader(this);
        videos = videoLoader.getVideos();
        folders = videoLoader.getFolders();
    }
}
