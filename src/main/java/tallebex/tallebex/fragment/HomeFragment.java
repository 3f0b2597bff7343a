/*
 * Inflates the home layout and wires its three entries: two swap the fragment shown in the
 * activity's flyt_show_frag container for the video list or the folder list, and the third opens
 * this app's store listing.
 */
package tallebex.tallebex.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tallebex.tallebex.R;

public class HomeFragment extends Fragment {

    /**
     * Kept as a field after inflation but only read within onCreateView.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // instantiate elements
        RelativeLayout navAllVideos = (RelativeLayout) rootView.findViewById(R.id.nav_all_videos);
        TextView navRateUs = (TextView) rootView.findViewById(R.id.nav_rate_us);

        RelativeLayout navFolders = (RelativeLayout) rootView.findViewById(R.id.nav_folders);
        
        navFolders.setOnClickListener(new FoldersClickListener());
        navAllVideos.setOnClickListener(new AllVideosClickListener());
        navRateUs.setOnClickListener(new RateUsClickListener());

        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();

    }

    final class RateUsClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // The market: scheme is handled by an installed store app, and the package name comes
            // from the running activity, so the listing always matches this app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + getActivity().getPackageName()));
            // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName())));
            }
        }
    }

    final class AllVideosClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // switch to VideosListFragment
            getFragmentManager().beginTransaction()
                    .replace(R.id.flyt_show_frag, VideosListFragment.newInstance(), "videos").commit();

        }
    }

    final class FoldersClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // switch to FoldersFragment
            getFragmentManager().beginTransaction()
                    .replace(R.id.flyt_show_frag, FoldersFragment.newInstance(), "folders").commit();

        }
    }
}
