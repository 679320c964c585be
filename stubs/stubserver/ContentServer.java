/*
 * Stand-in for the product's content server, which can't be had here: its form handler (the
 * "Handler.aspx" every request of the program is posted to, the action in the "tegevus" field),
 * its media and update download host, its time server and its playlist API. Written from the
 * program's calls (lib/XMLfunctions, lib/Device, lib/Exchange, ui/Service_login, ui/Signup,
 * sync/*, serv/SyncService, serv/DownloadService, update/*, ...): a small HTTP server on 127.0.0.1
 * that answers each action in the XML the program parses, from files in a data folder that the
 * user fills, and keeps what the program uploads in that folder.
 *
 * Start: java -cp target/classes stubserver.ContentServer PORT DATAFOLDER   (port 0 picks a free one)
 * or in-process: new ContentServer(0, dir).start(), getPort(), stop().
 *
 * Data folder (every file is optional; a missing list is answered empty or "none"):
 *   users.properties        email=password of each account; customersignup adds to it.
 *   devicegroups.xml        reply to customerdevicegroups:
 *                           <results><Customerdevicegroups><CustomerdevicegroupUID/><Name/></Customerdevicegroups>...</results>
 *   devices/KEY.properties  one device, KEY its customer key: User (owner's email) and the settings that
 *                           customerdevice replies with, each the name of a reply tag: Mode, Number, Cachemode,
 *                           LanguageID, GPSMode, Orientation, DevicelayoutID, Timezone, Autoreboot, Deleted,
 *                           Reboot, RequestDBdump, Hosturl, Hostdownloadurl (defaults in DEVICE below).
 *                           customerdeviceadd and customersignup write new ones.
 *   sync/MODULE.xml         the rows of one of the ten sync modules in the XML the program parses, e.g.
 *                           sync/language.xml: <results><CustomerDeviceLanguage><LanguageID>2</LanguageID>
 *                           <Name>English</Name></CustomerDeviceLanguage></results>. Row tags: item CustomerdeviceItem,
 *                           itemtitle CustomerdeviceItemtitle, itemattribute CustomerdeviceItemattribute, itemchild
 *                           CustomerdeviceItemchild, itemchildattribute CustomerdeviceItemchildattribute,
 *                           devicegroupitem CustomerdeviceDevicegroupitem, devicegroupitemattribute
 *                           CustomerdeviceDevicegroupItemattribute, devicelayout CustomerdeviceDevicelayout,
 *                           categoryname Categoryname, language CustomerDeviceLanguage; their fields are the ones
 *                           sync/*Sync.java read, the checksum's in MODULES below. A row drops out by deleting it.
 *   beacons.xml             <results><Beacons><Title/><Serial/></Beacons>...</results>
 *   bigscreens.xml, videowall.xml   <results><Customerdevicebigscreen><Number/><IPv4/></Customerdevicebigscreen>...</results>
 *   appversion.xml          <results><CustomerdeviceAvailableAppversion><VersionCode/><ApkName/></CustomerdeviceAvailableAppversion>
 *                           <CustomerdeviceAvailableAppsystemserviceversion><VersionCode/><Filename/></...></results>
 *   playlist.json           reply to GET .../api.asmx/GetPlayerplaylist
 *   files/                  media, poster data and apks, served at /files/NAME (Range requests get 206)
 *   uploads/                written here: eventlog/KEY.log, usage/KEY.log, wsiot/KEY.log (one upload a line),
 *                           deviceinfo/KEY.xml (the latest), screenshots/KEY/FILENAME, photos/ (fotoupload)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ContentServer {

	/**
	 * Module, its sync action, then the row fields whose sum is its checksum: the sums the
	 * DbAdapters' syncStatus() take over the rows a sync stores (rows marked Deleted are not stored).
	 */
	private static final String[][] MODULES = {
		{"item", "customeritemsync", "ItemID", "Version", "Fileversion"},
		{"itemtitle", "customeritemtitlesync", "ItemtitleID"},
		{"itemattribute", "customeritemattributesync", "ItemattributeID"},
		{"itemchild", "customeritemchildsync", "ItemchildID", "Version"},
		{"itemchildattribute", "customeritemchildattributesync", "ItemchildattributeID"},
		{"devicegroupitem", "customerdevicegroupitemsync", "CustomerdevicegroupitemID", "Version"},
		{"devicegroupitemattribute", "customerdevicegroupitemattributesync", "DevicegroupitemattributeID"},
		{"devicelayout", "customerdevicelayoutsync", "DevicelayoutframeID"},
		{"categoryname", "categorynamesync", "CategorynameID"},
		{"language", "customerlanguagesync", "LanguageID"},
	};

	/** Settings customerdevice sends when the device's file has none (Exchange parses the numbers). */
	private static final String[] DEVICE = {"Deleted", "0", "Mode", "1", "LanguageID", "2", "GPSMode", "0",
		"Orientation", "0", "DevicelayoutID", "0", "Cachemode", "false", "Number", "", "Timezone", "", "Autoreboot", ""};

	private final int port;
	private final File data;
	private HttpServer http;
	private ExecutorService executor;
	private boolean verbose;
	private int uploads;

	public ContentServer(int port, File data) {
		this.port = port;
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(Integer.parseInt(args[0]), new File(args[1]));
		server.verbose = true;
		server.start();
		System.out.println("content server: http://127.0.0.1:" + server.getPort() + "/Handler.aspx, data " + server.data.getAbsolutePath());
	}

	public ContentServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.start();
		return this;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), action = "";
		int status = 500;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/files/")) {
				status = sendFile(ex, new File(data, path.substring(1)));
			} else if (path.endsWith("/GetPlayerplaylist")) {
				status = reply(ex, read("playlist.json", "{\"playeritems\":[]}"), "application/json");
			} else if (path.toLowerCase().endsWith("/handler.aspx")) {
				Map<String, String> p = new HashMap<>();
				form(p, ex.getRequestURI().getRawQuery(), "UTF-8");
				action = p.getOrDefault("tegevus", "");
				// these two post the raw file as the body, the others a form
				if (!action.equals("devicescreenshot") && !action.equals("fotoupload")) {
					String type = ex.getRequestHeaders().getFirst("Content-Type");
					int cs = type == null ? -1 : type.indexOf("charset=");
					form(p, new String(body, StandardCharsets.ISO_8859_1), cs < 0 ? "UTF-8" : type.substring(cs + 8).trim());
					action = p.getOrDefault("tegevus", "");
				}
				String text = answer(action, p, body, "http://" + ex.getRequestHeaders().getFirst("Host"));
				status = text == null ? 403 : reply(ex, text, "text/xml; charset=utf-8");
			} else {
				status = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (status >= 400) ex.sendResponseHeaders(status, -1);
			} catch (IOException e) {
				// the reply had begun when it failed
			}
			ex.close();
			if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " " + action + " " + status);
		}
	}

	/**
	 * The reply to one action, or null to refuse it (403): wrong login, unknown customer key or
	 * unknown action.
	 */
	private synchronized String answer(String action, Map<String, String> p, byte[] body, String base) throws Exception {
		String key = p.get("klienditunnus");
		Properties device = device(key);
		for (String[] m : MODULES) {
			if (m[1].equals(action)) return device == null ? null : read("sync/" + m[0] + ".xml", "<results/>");
		}
		switch (action) {
		case "customerdevices": {
			if (!login(p)) return null;
			StringBuilder sb = new StringBuilder();
			File[] files = new File(data, "devices").listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				Properties d = load(files[i]);
				if (p.get("kasutaja").equals(d.getProperty("User")))
					sb.append("<Customerdevices><CustomerdeviceUID>").append(files[i].getName().replace(".properties", ""))
						.append("</CustomerdeviceUID><Number>").append(esc(d.getProperty("Number", ""))).append("</Number></Customerdevices>");
			}
			return sb.length() == 0 ? "none" : "<results>" + sb + "</results>";
		}
		case "customerdevicegroups":
			return login(p) ? read("devicegroups.xml", "none") : null;
		case "customerdeviceadd": {
			if (!login(p)) return null;
			Element d = xml(p.get("param1")).getDocumentElement();
			String replace = value(d, "replaceuid");
			Properties old = device(replace);
			// replacing keeps the listed device's key and settings
			if (old != null) return p.get("kasutaja").equals(old.getProperty("User")) ? replace : null;
			String[] fields = {"Number", "number", "Cachemode", "cachemode", "Mode", "mode", "Hosturl", "hosturl",
				"Hostdownloadurl", "hostdownloadurl", "Devicegroup", "devicegroupuid"};
			Properties dev = new Properties();
			dev.setProperty("User", p.get("kasutaja"));
			for (int i = 0; i < fields.length; i += 2) dev.setProperty(fields[i], value(d, fields[i + 1]));
			return save(dev);
		}
		case "customersignup": {
			File file = new File(data, "users.properties");
			Properties users = load(file);
			if (users.containsKey(p.get("kasutaja"))) return "<DeviceKey><Customerkey>kasutajaolemas</Customerkey></DeviceKey>";
			users.setProperty(p.get("kasutaja"), p.get("parool"));
			store(users, file);
			Properties dev = new Properties();
			dev.setProperty("User", p.get("kasutaja"));
			dev.setProperty("Hosturl", p.get("param1"));
			dev.setProperty("Hostdownloadurl", p.get("param2"));
			dev.setProperty("Democontent", p.get("param3"));
			dev.setProperty("Pin", key);
			return "<DeviceKey><Customerkey>" + save(dev) + "</Customerkey></DeviceKey>";
		}
		case "serverdatetime":
			return "<ServerDateTime><CurrentDateTime>" + new SimpleDateFormat("dd#MM#yyyy#HH#mm#ss").format(new Date())
				+ "</CurrentDateTime></ServerDateTime>";
		case "deviceavailableappversion":
		case "deviceavailableappsystemserviceversion":
			return read("appversion.xml", "<results/>");
		case "customerdevicebigscreen":
			return read("bigscreens.xml", "<results/>");
		case "customerdevicevideowall":
			return read("videowall.xml", "<results/>");
		case "fotoupload":
			write(new File(data, "uploads/photos/" + name(p.getOrDefault("param1", "photo")) + "-" + System.currentTimeMillis() + "-" + (++uploads) + ".jpg"), body);
			return "OK";
		case "folderlist": {
			StringBuilder sb = new StringBuilder();
			list(new File(data, "files/" + p.getOrDefault("param1", "")), "", Integer.parseInt(p.getOrDefault("param2", "1")),
				("," + p.getOrDefault("param3", "") + ","), sb);
			return "[" + (sb.length() > 0 ? sb.substring(1) : "") + "]";
		}
		}
		if (device == null) return null;
		switch (action) {
		case "customerdevice": {
			Properties all = new Properties();
			for (int i = 0; i < DEVICE.length; i += 2) all.setProperty(DEVICE[i], DEVICE[i + 1]);
			all.setProperty("Hosturl", base + "/Handler.aspx");
			all.setProperty("Hostdownloadurl", base + "/files");
			all.putAll(device);
			StringBuilder sb = new StringBuilder("<results><Customerdevice>");
			for (String n : all.stringPropertyNames()) sb.append('<').append(n).append('>').append(esc(all.getProperty(n))).append("</").append(n).append('>');
			return sb + "</Customerdevice></results>";
		}
		case "customerstatussync": {
			StringBuilder sb = new StringBuilder("<results>");
			for (String[] m : MODULES)
				sb.append("<CustomerdevicesyncStatus><modul>").append(m[0]).append("</modul><checksum>").append(checksum(m)).append("</checksum></CustomerdevicesyncStatus>");
			return sb + "</results>";
		}
		case "customerdeviceupdate":
			write(new File(data, "uploads/deviceinfo/" + key + ".xml"), p.get("param1").getBytes(StandardCharsets.UTF_8));
			return "OK";
		case "customerdeviceeventlogadd":
			return append("eventlog", key, p.get("eventlog"));
		case "customeritemusageadd":
			return append("usage", key, p.get("usage"));
		case "wsiotstatus":
			return append("wsiot", key, p.get("status"));
		case "devicescreenshot":
			write(new File(data, "uploads/screenshots/" + key + "/" + name(p.get("filename"))), body);
			return "OK";
		case "customerbeacons":
			return read("beacons.xml", "none");
		}
		return null;
	}

	/** Sum of the module's checksum fields over the rows of sync/MODULE.xml not marked Deleted. */
	private long checksum(String[] module) throws Exception {
		String rows = read("sync/" + module[0] + ".xml", null);
		long sum = 0;
		if (rows == null) return sum;
		for (Node n = xml(rows).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || "true".equalsIgnoreCase(value((Element) n, "Deleted"))) continue;
			for (int i = 2; i < module.length; i++) sum += Long.parseLong(value((Element) n, module[i]));
		}
		return sum;
	}

	/** The file, or with a Range header ("bytes=FROM-" or "bytes=FROM-TO") the part asked for as 206. */
	private int sendFile(HttpExchange ex, File f) throws IOException {
		String root = new File(data, "files").getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(root) || !f.isFile()) return 404;
		long total = f.length(), from = 0, to = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		boolean partial = m.matches();
		if (partial) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				return 416;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long length = to - from + 1;
		ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[8192];
			for (int n; length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0; length -= n) out.write(buffer, 0, n);
		}
		return partial ? 206 : 200;
	}

	private int reply(HttpExchange ex, String text, String type) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return 200;
	}

	private static void form(Map<String, String> p, String s, String charset) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	private boolean login(Map<String, String> p) throws IOException {
		String password = load(new File(data, "users.properties")).getProperty(p.getOrDefault("kasutaja", ""));
		return password != null && password.equals(p.get("parool"));
	}

	/** The device with this customer key, or null. */
	private Properties device(String key) throws IOException {
		if (key == null || !key.matches("[-0-9A-Za-z]+")) return null;
		File f = new File(data, "devices/" + key + ".properties");
		return f.isFile() ? load(f) : null;
	}

	/** Stores a new device under a new key and returns the key. */
	private String save(Properties device) throws IOException {
		String key = UUID.randomUUID().toString();
		store(device, new File(data, "devices/" + key + ".properties"));
		return key;
	}

	private String append(String folder, String key, String upload) throws IOException {
		File f = new File(data, "uploads/" + folder + "/" + key + ".log");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (upload.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "OK";
	}

	private void list(File dir, String prefix, int depth, String exclude, StringBuilder sb) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (exclude.contains("," + files[i].getName() + ",")) continue;
			sb.append(",{\"Name\":\"").append(files[i].getName()).append("\",\"Path\":\"").append(prefix).append(files[i].getName())
				.append("\",\"Folder\":").append(files[i].isDirectory()).append('}');
			if (files[i].isDirectory() && depth > 1) list(files[i], prefix + files[i].getName() + "/", depth - 1, exclude, sb);
		}
	}

	private String read(String name, String missing) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : missing;
	}

	private static void write(File f, byte[] bytes) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	/** Text of the element's first descendant with this tag, "" when there is none. */
	private static String value(Element e, String tag) {
		Node n = e.getElementsByTagName(tag).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	private static String name(String s) {
		return s == null ? "upload" : s.replaceAll("[^-._A-Za-z0-9]", "_");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
