package tallebex.tallebex.Utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class UriHelper {

    // The file's Uri, as MediaPlayer.setDataSource(context, uri) plays it.
    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }
}
