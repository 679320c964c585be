package ee.melvenia.travelmm.yld;

/**
 * How WSVideoplayer fits the video frame into its view. The frame is stretched to the view first,
 * so FITXY needs no extra transform; the other modes correct that stretch.
 */
public enum WSVideoplayerscale {
	AUTO,
	FIT,
	FITXY,
	CENTERCROP,
	TOPCROP,
	BOTTOMCROP,
	NOSCALE
}
