package ee.melvenia.travelmm.obj;

/**
 * A bigscreen device of the customer as the server lists it: its number and IPv4 address.
 */
public class Bigscreen {

	public String Number;
	public String IP;

	public Bigscreen(String number, String ip) {
		Number = number;
		IP = ip;
	}
}
