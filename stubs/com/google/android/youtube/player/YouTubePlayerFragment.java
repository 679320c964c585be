/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerFragment (the YouTube Android Player
 * API, which no registry here serves). Written from the callers in ee.melvenia.travelmm
 * (ui/Player_youtube.java). The player service is not rebuilt: initialize() answers at once with
 * onInitializationFailure(SERVICE_MISSING), as the real fragment does on a device without the
 * YouTube service, so the caller's own failure path runs.
 */
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	public YouTubePlayerFragment() {
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
