/*
 * Stand-in for the REST API of a Sony professional display (BRAVIA), which this machine lacks.
 * Written from the calls in ee.melvenia.travelmm.toolbox.ToolboxSony and yld.Utilities: JSON-RPC
 * requests ({"id":n,"method":..,"params":[..],"version":"1.0"}) posted to /sony/system and
 * /sony/audio, with the pre-shared key in the X-Auth-PSK header. It answers the methods the program
 * calls the way JSON-RPC does ({"result":[..],"id":n}, or {"error":[code,text],"id":n}), keeps the
 * display's state (power, speaker volume, LED modes, reboots) and the list of calls it got.
 *
 * A run or test makes one with new SonyDisplay(port, psk) and sets the option sonyhost to
 * http://127.0.0.1:port (the program sends its option safetypin as the key). Alone it starts with
 * main [port [psk]] on the build's class path (org.json comes from android-all).
 */
package stubsony;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SonyDisplay {

	private final HttpServer server;
	private final String psk;
	private final List<String> calls = new ArrayList<String>();

	/** "active" or "standby". */
	public volatile String powerStatus = "active";
	/** Speaker volume as last set, "" until set. */
	public volatile String volume = "";
	/** LED indicator mode -> status, as last set. */
	public final Map<String, String> led = new LinkedHashMap<String, String>();
	public volatile int reboots = 0;

	/** Listens on 127.0.0.1:port (0 picks a free port); a null psk accepts any key. */
	public SonyDisplay(int port, String psk) throws IOException {
		this.psk = psk;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sony/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The calls so far, each as "service method params", e.g. "system setPowerStatus [{"status":true}]". */
	public List<String> getCalls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring("/sony/".length());
		JSONObject reply = new JSONObject();
		int code = 200;
		try {
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			reply.put("id", request.opt("id"));
			String key = exchange.getRequestHeaders().getFirst("X-Auth-PSK");
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
				reply.put("error", new JSONArray().put(405).put("Method Not Allowed"));
			} else if (psk != null && !psk.equals(key)) {
				code = 403;
				reply.put("error", new JSONArray().put(403).put("Forbidden"));
			} else {
				JSONArray params = request.optJSONArray("params");
				if (params == null) params = new JSONArray();
				String method = request.optString("method");
				synchronized (calls) {
					calls.add(service + " " + method + " " + params);
				}
				JSONArray result = call(service, method, params);
				if (result != null) reply.put("result", result);
				else reply.put("error", new JSONArray().put(12).put("No Such Method"));
			}
		} catch (JSONException e) {
			code = 400;
			try {
				reply.put("error", new JSONArray().put(400).put("Bad Request"));
			} catch (JSONException ignored) {
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The result of one method, or null when the service has no such method. */
	private JSONArray call(String service, String method, JSONArray params) throws JSONException {
		if ("system".equals(service)) {
			switch (method) {
				case "getPowerStatus":
					return new JSONArray().put(new JSONObject().put("status", powerStatus));
				case "setPowerStatus":
					powerStatus = params.getJSONObject(0).getBoolean("status") ? "active" : "standby";
					return new JSONArray();
				case "setLEDIndicatorStatus":
					for (int i = 0; i < params.length(); i++) {
						JSONObject p = params.getJSONObject(i);
						synchronized (led) {
							led.put(p.getString("mode"), p.getString("status"));
						}
					}
					return new JSONArray();
				case "requestReboot":
					reboots++;
					return new JSONArray();
			}
		} else if ("audio".equals(service)) {
			if ("setAudioVolume".equals(method)) {
				volume = params.getJSONObject(0).getString("volume");
				return new JSONArray().put(0);
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) buf.write(b, 0, n);
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		SonyDisplay display = new SonyDisplay(port, args.length > 1 ? args[1] : null);
		System.out.println("Sony display stand-in on http://127.0.0.1:" + display.getPort());
	}
}
