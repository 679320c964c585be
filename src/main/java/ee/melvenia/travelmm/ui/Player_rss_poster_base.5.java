package ee.melvenia.travelmm.ui;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.yld.Utilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player_rss_poster_base extends Player_screen {

	private class CellAddress {
		private int row;
		private int column;
		private int index;
		public CellAddress(int prow, int pcolumn, int pindex) {
			row = prow;
			column = pcolumn;
			index = pindex;
		}
		public int getR() {
			return row;
		}
		public int getC() {
			return column;
		}
		public int getI() {
			return index;
		}
	}

	// finds the source cell of a repeated template copy (r, c); null if that copy overlaps another template
	private CellAddress getCellsource(int r, int c, JSONArray templates, JSONObject templateobj, int tpl_height, int tpl_width, int templateindex, JSONObject pheader, int cellrow, int cellcolumn) {
		boolean inuse = false;
		CellAddress ca = null;
		try {
			int len = templates.length();
			JSONObject ctarea = templateobj.getJSONObject("area");
			// the template's own first position is not a copy
			if( c==0 && r==0) {
				return ca;
			}
			for(int i=0; i<len; i++) {
				if(i==templateindex) continue;
				JSONObject itemarea = templates.getJSONObject(i).getJSONObject("area");
				// A copy whose shifted left edge falls inside another template's column span is
				// treated as overlapping.
				if( (((ctarea.getInt("left")+(c*tpl_width)) >= itemarea.getInt("left")) &&
						(ctarea.getInt("left")+(c*tpl_width) <= itemarea.getInt("right")))
						) {

					inuse = true;
					break;
				}
				else if( (((ctarea.getInt("top")+(r*tpl_width)) >= itemarea.getInt("top")) &&
						(ctarea.getInt("top")+(r*tpl_height) <= itemarea.getInt("bottom")))
						||
						(((ctarea.getInt("right")+(c*tpl_width)) >= itemarea.getInt("left")) &&
								(ctarea.getInt("right")+(c*tpl_width) <= itemarea.getInt("right")))
						||
						(((ctarea.getInt("bottom")+(r*tpl_width)) >= itemarea.getInt("top")) &&
								(ctarea.getInt("bottom")+(r*tpl_height) <= itemarea.getInt("bottom")))
						)
				{
					inuse = true;
					break;
				}
			}
			if(!inuse) 
			{
			// Maps the asked cell back to the matching cell of the template's own first position.
			// Template left 2, width 3, copy c = 1 starts at column 5, so cell column 6 gives ic =
			// 1 and source column 3.
			for(int ir = 0; ir<tpl_height; ir++) {
				for(int ic = 0; ic < tpl_width; ic++) {
					if(ctarea.getInt("left")+(c*tpl_width)+ic==cellcolumn && ctarea.getInt("top")+(r*tpl_height)+ir==cellrow) {					
						ca = new CellAddress(
							ctarea.getInt("top")+ir, 
							ctarea.getInt("left")+ic,
							(r*tpl_height) + c
							);				
						break;
					}
				}
			}
		}
			
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "CellAddress", e.getMessage());
		}

		return ca;
	}
	
	private CellAddress getCelldatademplatesource(int row, int column, JSONObject pmypageheader) {
		CellAddress ca = null;
		Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNN getCelldatademplatesource: r:"+ row +" c:"+ column);
		try {
			// Without "datatemplates" the result is null.
			if(pmypageheader.has("datatemplates")) {
				int j = pmypageheader.getJSONArray("datatemplates").length();
				for(int i=0; i<j; i++) {
					JSONObject tmpjo = pmypageheader.getJSONArray("datatemplates").getJSONObject(i);
					// Area bounds are inclusive, hence the +1: left 2, right 4 gives width 3.
					int tpl_width = tmpjo.getJSONObject("area").getInt("right") - tmpjo.getJSONObject("area").getInt("left") + 1;
					int tpl_height = tmpjo.getJSONObject("area").getInt("bottom") - tmpjo.getJSONObject("area").getInt("top") + 1;
					// Number of whole template copies that fit across the table, leftover columns
					// dropped: columncount 10, tpl_width 3 gives (10 - 1) / 3 = 3.
					int colcount = (int) (pmypageheader.getJSONObject("table").getInt("columncount")-(pmypageheader.getJSONObject("table").getInt("columncount") % tpl_width))/tpl_width ;
					int rowcount = (int) (pmypageheader.getJSONObject("table").getInt("rowcount")-(pmypageheader.getJSONObject("table").getInt("rowcount") % tpl_height))/tpl_height ;

					Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNN direction:" + tmpjo.getInt("direction"));

					// Direction 0 walks copies row by row and 1 column by column; any other value
					// adds no copies. Every non-null result replaces the earlier one, so the last
					// matching copy of the last template wins.
					if(tmpjo.getInt("direction")==0) {
						for(int il=0; il<rowcount; il++)
							for(int ak=0; ak<colcount; ak++) {
								// point source rowist esimest templatei ei võta, aga ca .. r c (source NULL)
								CellAddress tmpca = getCellsource(il, ak, pmypageheader.getJSONArray("datatemplates"), tmpjo, tpl_height, tpl_width, i, pmypageheader, row, column);
								if( tmpca!=null) {
									ca = tmpca;									
								}
							}
					}
					else if(tmpjo.getInt("direction")==1) {
						for(int ik=0; ik<colcount; ik++)
							for(int al=0; al<rowcount; al++) {
								CellAddress tmpca = getCellsource(al, ik, pmypageheader.getJSONArray("datatemplates"), tmpjo, tpl_height, tpl_width, i, pmypageheader, row, column);
								if( tmpca!=null) {
									ca = tmpca;
								}
							}
					}
				}
			}
			
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "CellAddress", e.getMessage());
		}
		return ca;
	}
	
	/**
	 * Linear scan that returns the first cell with this row and column. Returns null when none
	 * matches or the JSON is malformed.
	 */
	private JSONObject getCell(int row, int column, JSONObject pmypageheader) {
		try {
			int j = pmypageheader.getJSONObject("table").getJSONArray("cells").length();
			for(int i=0; i<j; i++) {
				if(pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i).getInt("row")==row
					&& pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i).getInt("column")==column) {
					return pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i);
				}
			}
		}
		catch(JSONException e)
		{
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "getCell", e.getMessage());
		}
		return null;
		
	}

	/**
	 * Nine characters "#RRGGBBAA" become "#AARRGGBB", as Android color parsing expects:
	 * "#11223344" gives "#44112233". Eight characters keep characters 1 to 6 and prefix alpha 00,
	 * which is fully transparent. Any other length is returned unchanged. A null argument throws.
	 */
	private String convColor(String colorcode) {
		 	if(colorcode.length()==9)
			{
				colorcode = "#"+ colorcode.substring(7, 9) + colorcode.substring(1, 7)  ; 
			}
		 	else if(colorcode.length()==8)
		 		colorcode = "#"+ "00" + colorcode.substring(1, 7)  ;
		 	
		 	return colorcode;
	}
	
	/**
	 * Every '#' is stripped first. "FF8000" gives "rgba(255,128,0,1)", while eight digits keep
	 * alpha as 0 to 255, so "FF800080" gives "rgba(255,128,0,128)". Any other length gives "".
	 * Non-hex digits throw NumberFormatException.
	 */
	private String HexToRgba(String p_hexString) {
		//remove the # in the string
		String rgbaString = "";
		p_hexString= p_hexString.replace("#", "");
	   
		if (p_hexString.length() == 6) {
		String rgbString = "rgba(" + Integer.valueOf(p_hexString.substring(0, 2), 16) + "," + Integer.valueOf(p_hexString.substring(2, 4), 16) + "," + Integer.valueOf(p_hexString.substring(4, 6), 16) + ",1)";
		rgbaString = rgbString;
		}
		else if (p_hexString.length() == 8) {
 		String rgbString = "rgba(" + Integer.valueOf(p_hexString.substring(0, 2), 16) + "," + Integer.valueOf(p_hexString.substring(2, 4), 16) + "," + Integer.valueOf(p_hexString.substring(4, 6), 16) + "," + Integer.valueOf(p_hexString.substring(6, 8), 16) + ")";
 		rgbaString = rgbString;
		}
	
		return rgbaString;
	}
		
	/**
	 * Depth first: a child group's subtree is searched before the child itself, so a tagged child
	 * replaces a match from inside it. If nothing is tagged "scrollable", prevViewGr is passed
	 * back unchanged.
	 */
	public ViewGroup getScrollableView (ViewGroup viewGr, ViewGroup prevViewGr) //recursively find and return a scrollable view
	{
		int childCount = viewGr.getChildCount();
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView()");

		for (int i = 0; i < childCount; i++)
		{
			View childView = viewGr.getChildAt (i);//if childView is a viewgroup or viewgrouplayout, search it
			if (childView instanceof ViewGroup)
			{
				ViewGroup childViewGr = (ViewGroup) childView;
				prevViewGr = getScrollableView (childViewGr, prevViewGr);
				if (childView.getContentDescription() != null) {
						if (childView.getContentDescription().toString().equals("scrollable")) //found scrollable view
						{
							 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() FOUND");					
							prevViewGr = childViewGr;
							break;
						}
				}
			}
			else if(childView!=null) 
			{	
				if (childView.getContentDescription() != null) {
					if (childView.getContentDescription().toString().equals("scrollable")) //found scrollable view
					{
						 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() FOUND");					
						prevViewGr = (ViewGroup) childView;
						break;
					}
				}
			}
		}
		 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() res:" + prevViewGr);
		return prevViewGr; //return whatever has been found till now
	}
	
	/**
	 * The text is appended to every matching input in the subtree, not only the first one.
	 */
	public void setKeypress (ViewGroup viewGr, String insert) //recursively find and set keypress
		{
	        Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() key:"+insert + " search textview");
			int childCount = viewGr.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				
				View childView = viewGr.getChildAt (i);//if childView is a viewgroup or viewgrouplayout, search it
				if (childView instanceof ViewGroup)
				{
					ViewGroup childViewGr = (ViewGroup) childView;
					
					setKeypress (childViewGr, insert);
				}
				else if(childView!=null) {
					if(childView.getContentDescription()=="textboxinput")
					{
						Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() edittext FOUND");
						EditText tmp = (EditText) childView;
						String tmptext = tmp.getText().toString() + insert;
						 Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() edittext FOUND typedtext:"+tmptext);
						tmp.setText(tmptext);
					}
				}
			}
		}

	public String getSlotTextViewvalue (ViewGroup viewGr, String tag) //find the text of the view tagged with tag, stopping at the next layer
	{
		String slottext = null;
		int childCount = viewGr.getChildCount();
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() key:"+tag + " search textview");

		for (int i = 0; i < childCount; i++)
		{

			View childView = viewGr.getChildAt (i);
			Eventlog.Logerror(4, "ui.Player Player_rsspos","child.getContentDescription().toString():"+childView.getContentDescription().toString());

			if (childView instanceof ViewGroup)
			{
				
				// A group whose description starts with "layer" ends the search. Reaching a view
				// with no parent ends it too.
				if(((ViewGroup) childView).getContentDescription().toString().startsWith("layer"))
				{	
					break;
				}
				else if(viewGr.getParent()==null)
				{	
					break;
				}
				
				// Any other group restarts the search from this group's parent, climbing toward
				// the enclosing layer.
				slottext = getSlotTextViewvalue ((ViewGroup)viewGr.getParent(), tag);

			}

			else if(childView!=null) {

				if(childView.getContentDescription().toString().equals(tag))
				{
					Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() text FOUND");
					slottext = ((TextView) childView).getText().toString();
				}
				else {

					if(childView.getContentDescription().toString().length()>5 && childView.getContentDescription().toString().substring(0,5).equals("layer"))
					{
						break;
					}
				}
			}
		}
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() return:" + slottext); 
		return slottext;		
	}

	public void takePhoto(WSHttpRequest wshttpcl) {
		Eventlog.Logerror(4, "ui.Player Player_rsspos","KKK takePhoto() Queryparams:"+wshttpcl.Queryparams.toString());

		// The request crosses to CameraActivity only as a serialized string extra. The result
		// comes back through onActivityResult with request code 0, and mycontext must be an
		// Activity or the cast throws.
		Intent intent = new Intent(mycontext, CameraActivity.class);

		Eventlog.Logerror(4, "ui.Player Player_rsspos","KKK serialize:"+Utilities.Serialize(wshttpcl));
	    intent.putExtra("wshttprequest", Utilities.Serialize(wshttpcl));

		((Activity) mycontext).startActivityForResult(intent, 0);

	}

}
