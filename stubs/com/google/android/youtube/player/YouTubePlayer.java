/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (the YouTube Android Player API,
 * which no registry here serves). Written from the callers in ee.melvenia.travelmm
 * (ui/Player_youtube.java): the player and the listener types they use. The player service is not
 * rebuilt, so no instance is ever handed out (see YouTubePlayerFragment.initialize).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	enum PlayerStyle {
		CHROMELESS
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void cueVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	void release();
}
