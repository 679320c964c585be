package ee.melvenia.travelmm.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilgfx;

public class Player_rss_poster_base extends Player_screen {
	// Currently does no work: produces no layout and does nothing afterwards.
	private class PrepareAsync extends AsyncTask<String, Void, LinearLayout> {
		@Override
		protected LinearLayout doInBackground(String... params) {
			return null;
		}
	
		@Override
		protected void onPostExecute(LinearLayout result) {
		}
	}

	private class CellAddress {
		private int r;
		private int c;
		private int i;
		
		public CellAddress(int pr, int pc, int pi) {
			r = pr;
			c = pc;
			i = pi;
		}
		
		public int getR() { return r; }
		
		public int getC() { return c; }
		
		public int getI() { return i; }
	}

	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
	    private ImageView imgItem;

	    public LoadImage(ImageView imageView) {
	        imgItem = imageView;
	    }

	    @Override
	    protected Bitmap doInBackground(String... value) {
	    	// value[0] is the file path and value[1] a decimal integer size string, parsed before
	    	// the try block, so a non-numeric size is not caught here.
	    	String fn = value[0];
	    	int inessize = Integer.parseInt(value[1]) ;
	        Bitmap result = null;
	        try {
				result = Utilgfx.decodeSampledBitmapFromFile(fn, inessize);
			} catch (OutOfMemoryError e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "OutOfMemory error" + fn, e.getMessage());
				try {
					// After an OutOfMemoryError the worker waits five seconds and then returns
					// null.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "setImage()" + fn, e.getMessage());
			}
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	Eventlog.Logerror(null, "ui.Player Player_rsspos", "onPostExecute");
			try {
				// A null result from a failed decode throws on this log line and is caught, so
				// setImageBitmap is skipped and the view keeps its previous image.
				Eventlog.Logerror(null, "ui.Player Player_rsspos", "result dim:" + result.getWidth() + "x" + result.getHeight());
				imgItem.setImageBitmap(result);
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "LoadImage.onPostExecute", e.getMessage());
			}
	    }
	}

	public class NewsReaderItem {
		private String title;
		private String message;
		private String imagefilename;
		private String imagecontenturl;
		private String headertext;
		private String footertext;
		/**
		 * Both colors stay 1 until a setter changes them.
		 */
		private int headercolor = 1;
		private int footercolor = 1;
		
		public NewsReaderItem(String pTitle, String pMessage, String pImage) {
			// The form with the semicolon is replaced first so no stray ";" is left behind. A null
			// title or message throws here.
			title = pTitle.replace("&nbsp;", " ").replace("&nbsp", " ");
			message = pMessage.replace("&nbsp;", " ").replace("&nbsp", " ");
			imagefilename = pImage;
			if (title.endsWith("\n\r"))
				title = title.substring(1, title.length()-4);
			if (message.endsWith("\n\r"))
				message = message.substring(1, message.length()-4);
			title = title.trim();
			message = message.trim();
		}
		
		public void setHeadertext(String pHeadertext) { headertext = pHeadertext; }
		
		public void setFootertext(String pFootertext) { footertext = pFootertext; }
	
		public void setHeaderbgcolor(int pHeadercolor) { headercolor = pHeadercolor; }
		
		public void setFooterbgcolor(int pFootercolor) { footercolor = pFootercolor; }
		
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public String getImagefilename() { return imagefilename; }
		public String getHeadertext() { return headertext; }
		public String getFootertext() { return footertext; }
		public int getHeaderbgcolor() { return headercolor; }
		public int getFooterbgcolor() { return footercolor; }
		
		public void setImagecontenturl(String pImagecontenturl) { imagecontenturl = pImagecontenturl; } 
		public String getImagecontenturl() { return imagecontenturl; } 
	}
}
