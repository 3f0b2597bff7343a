package tallebex.tallebex;

import android.content.DialogInterface;

public final class VideoPlayerActivity$3 implements DialogInterface.OnCancelListener {
	final VideoPlayerActivity activity;

	public VideoPlayerActivity$3(VideoPlayerActivity mainActivity) {
		activity = mainActivity;
	}

	public final void onCancel(DialogInterface dialog) {
		// Cancelling resumes playback only when a player exists and is paused.
		if (activity.mediaPlayer == null || activity.mediaPlayer.isPlaying()) {
			return;
		}
		activity.controller.togglePausePlay();
	}
}
