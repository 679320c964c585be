package ee.melvenia.travelmm.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * An upload request made by a poster's "takephoto" touch event. It travels serialized (Utilities.Serialize)
 * between the poster, CameraActivity, the event log and UploadService. ID is given when the request
 * is made; the event log stores it as the entry's Description and UploadService marks the entry
 * by it.
 */
public class WSHttpRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID;
	public String Method;
	public String Url;
	public String Type;
	public String Savepath;
	public String Key;
	public String Keyval;
	public String Filename;
	public ArrayList<WSHttpParam> Queryparams = new ArrayList<WSHttpParam>();
	public ArrayList<WSHttpParam> Bodyparams = new ArrayList<WSHttpParam>();

	public WSHttpRequest() {
		ID = UUID.randomUUID().toString();
	}
}
