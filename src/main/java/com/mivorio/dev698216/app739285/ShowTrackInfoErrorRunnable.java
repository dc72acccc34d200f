/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev698216.app739285;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio258180 audio;
	
	ShowTrackInfoErrorRunnable(Audio258180 audio){
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
