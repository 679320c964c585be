package ee.melvenia.travelmm.obj;

import java.io.Serializable;

/**
 * One name/value pair of a WSHttpRequest, sent as a query parameter or a multipart body part.
 */
public class WSHttpParam implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String value;

	public WSHttpParam(String id, String value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public String toString() {
		return id + "=" + value;
	}
}
