package ee.melvenia.travelmm.yld;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Utilsnet {

	private static final String TAG = "Utilsnet";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 5000;

	/**
	 * First address of a non-loopback interface: IPv4 when useIPv4 is true, otherwise IPv6
	 * (upper case, without the zone suffix). Returns "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (addr.isLoopbackAddress()) continue;
					String sAddr = addr.getHostAddress();
					boolean isIPv4 = addr instanceof Inet4Address;
					if (useIPv4) {
						if (isIPv4) return sAddr;
					} else if (!isIPv4) {
						int delim = sAddr.indexOf('%');
						return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
					}
				}
			}
		} catch (Exception e) {
			Eventlog.Logerror(1, TAG, "getIPAddress", e.getMessage());
		}
		return "";
	}

	/**
	 * GET over TLS 1.2 (for https addresses). Returns the body, or null when the request fails or
	 * the reply is not HTTP 200.
	 */
	public static String DownloadText(String address) {
		return Download(address, true);
	}

	/**
	 * GET without TLS setup (for http addresses). Returns the body, or null when the request fails
	 * or the reply is not HTTP 200.
	 */
	public static String DownloadTextNoSsl(String address) {
		return Download(address, false);
	}

	private static String Download(String address, boolean ssl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			if (ssl && conn instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Eventlog.Logerror(1, TAG, "Download HTTP statuscode " + status, address);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(readStream(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Eventlog.Logerror(1, TAG, "Download " + e.getMessage(), address);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Saves the body of url into the file at path, creating its folder. Nothing is written unless
	 * the reply is HTTP 200, and a file left half written by a failed transfer is deleted.
	 */
	public static void DownloadFile(URL url, String path) {
		HttpURLConnection conn = null;
		File file = new File(path);
		boolean writing = false;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Eventlog.Logerror(1, TAG, "DownloadFile HTTP statuscode " + status, url.toString());
				return;
			}
			File dir = file.getParentFile();
			if (dir != null) dir.mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = null;
			try {
				writing = true;
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				writing = false;
			} finally {
				if (out != null) out.close();
				in.close();
			}
		} catch (IOException e) {
			Eventlog.Logerror(1, TAG, "DownloadFile " + e.getMessage(), url.toString() + " -> " + path);
			if (writing) file.delete();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static class IOUtil {

		/**
		 * The whole file as bytes.
		 */
		public static byte[] readFile(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				return readStream(in);
			} finally {
				in.close();
			}
		}
	}
}
