package ee.melvenia.travelmm.lib;

import android.content.Context;

public class PauseCheck 
{
	/**
	 * Both overloads always return false; the context is ignored.
	 */
	public static boolean Validate() 
	{
		return false;
	}

	public static boolean Validate(Context context) 
	{
		return false;
	}
}
