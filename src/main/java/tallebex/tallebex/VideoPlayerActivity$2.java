package tallebex.tallebex;

import android.content.DialogInterface;

import tallebex.tallebex.VideoPlayer.VideoControllerView;

public final class VideoPlayerActivity$2 implements DialogInterface.OnClickListener {
	final VideoPlayerActivity activity;

	public VideoPlayerActivity$2(VideoPlayerActivity mainActivity) {
		activity = mainActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// which is the position in the dialog, so the dialog items must be listed in the same
		// order as tracks.
		activity.mediaPlayer.selectTrack(activity.tracks.get(which).index);
		VideoControllerView controller = activity.controller;
		if (controller.player != null) {
			controller.seeking = true;
			// Moves 800 ms past the current position after switching track, and shows that target
			// time without waiting for the seek.
			int position = (int) (controller.player.getCurrentPosition() + 800L);
			controller.player.seekTo(position);
			controller.togglePausePlay();
			if (controller.currentTimeText != null) {
				controller.currentTimeText.setText(controller.stringForTime(position));
			}
		}
		activity.trackDialog.dismiss();
	}
}
