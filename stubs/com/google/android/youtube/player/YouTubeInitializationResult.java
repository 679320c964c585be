/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (the YouTube Android
 * Player API, which no registry here serves). Written from the callers in ee.melvenia.travelmm
 * (ui/Player_youtube.java): the reason an initialization failed.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/** The YouTube player service is not on the device; the stand-in always reports this. */
	SERVICE_MISSING
}
