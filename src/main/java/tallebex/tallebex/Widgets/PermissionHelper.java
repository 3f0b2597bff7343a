/*
 * Checks whether read access to external storage is granted, and asks the user for permissions
 * only when the passed object is an Activity. The request uses code 12.
 */
package tallebex.tallebex.Widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public final class PermissionHelper {

    public static boolean hasStoragePermission(Context context) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Object context, String... permissions) {
        if (context instanceof Activity) {
            // The user's answer comes back to the activity's permission-result callback with
            // request code 12.
            ActivityCompat.requestPermissions((AppCompatActivity) context, permissions, 12);
        }
    }

}
