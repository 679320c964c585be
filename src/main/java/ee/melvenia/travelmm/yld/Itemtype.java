/*
 * Lists the content item types, each carrying the integer code used to identify it. getValue gives
 * the code for a constant, and fromInt maps a code back to its constant. The codes are not
 * contiguous: 0–26 are used, then 34 and 38.
 */
package ee.melvenia.travelmm.yld;

public enum Itemtype {

	// sisutüübid

	NULL(0),
	MOVIE(1),
	MUSIC(2),
	GAME(3),
	NEWS(4),
	MUSICALBUM(5),
	PLAYERPLAYLIST(6),//	Esitusnimekiri
	PLAYERVIDEO(7),
	MENUITEM(8),
	SMILITEM(9),
	PLAYERITEMGROUP(10),
	PLAYERPICTURE(11),
	WEBVIEW(12),
	RSSFEED(13),
	WEATHER(14),
	CLOCK(15),
	PLAYERVIDEOSTREAM(16),
	TVSTREAM(17),
	CONTENTPICTURE(18),
	POSTER(19),
	AUDIOSTREAM(20),
	AUDIO(21), // heliriba
	YOUTUBE(22),
	TABLE(23), // tabel
	INPUTSOURCE(24), // sisendsignaali esitamine
	SPLASHLOADING(25), // laadimise splash
	SPLASH(26), // splash
    SLIDESHOW(34), // Slideshow
    WSIOT(38); // IoT

    private int value;
	
	Itemtype (int i) {
		this.value = i;
	}

	public int getValue() {return value;}

    /**
     * Returns null for any code without a constant, such as 30, 27–33 apart from 34, 35–37,
     * negative numbers or anything above 38. Callers have to handle that null. Example:
     * fromInt(34) gives SLIDESHOW and fromInt(30) gives null.
     */
    public static Itemtype fromInt (int value) {

        switch (value) {
            case 0:
                return NULL;
            case 1:
                return MOVIE;
            case 2:
                return MUSIC;
            case 3:
                return GAME;
            case 4:
                return NEWS;
            case 5:
                return MUSICALBUM;
            case 6:
                return PLAYERPLAYLIST;
            case 7:
                return PLAYERVIDEO;
            case 8:
                return MENUITEM;
            case 9:
                return SMILITEM;
            case 10:
                return PLAYERITEMGROUP;
            case 11:
                return PLAYERPICTURE;
            case 12:
                return WEBVIEW;
            case 13:
                return RSSFEED;
            case 14:
                return WEATHER;
            case 15:
                return CLOCK;
            case 16:
                return PLAYERVIDEOSTREAM;
            case 17:
                return TVSTREAM;
            case 18:
                return CONTENTPICTURE;
            case 19:
                return POSTER;
            case 20:
                return AUDIOSTREAM;
            case 21:
                return AUDIO;
            case 22:
                return YOUTUBE;
            case 23:
                return TABLE;
            case 24:
                return INPUTSOURCE;
            case 25:
                return SPLASHLOADING;
            case 26:
                return SPLASH;
            case 34:
                return SLIDESHOW;
            case 38:
                return WSIOT;
        }

        return null;
    }
}
