/*
 * A runnable that closes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28116ErrorTask implements Runnable {
	final Podcast28116 owner;

	Podcast28116ErrorTask(Podcast28116 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
