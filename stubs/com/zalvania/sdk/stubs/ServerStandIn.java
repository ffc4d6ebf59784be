package com.zalvania.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK vendor's servers, which are not here: a plain JDK HTTP server on 127.0.0.1
 * that does the work of each endpoint that the SDK calls. stubs/hosts points the servers' names
 * at this machine; a test or the example starts it with {@code new ServerStandIn().start()}.
 * <ul>
 * <li>checkKey (port 8183): an app-key licence check, which always refuses: code 401 and a title.</li>
 * <li>batchInsert and insertDeviceInfo (8183): keep what they are sent, answer code 200.</li>
 * <li>iplookup.php (port 80): the address of the caller, from a small table of address ranges.</li>
 * <li>deviceVersion (8183): the newest firmware image given with {@link #addFirmware} for the
 * hardware type, with the URLs under /firmware/ where its A and B images are served.</li>
 * </ul>
 */
public class ServerStandIn {
	public static final String CHECK_KEY_TITLE = "The app key is not registered";

	/** First address, last address, country, province, city, district. */
	private static final String[][] ADDRESS_RANGES = {
			{ "127.0.0.0", "127.255.255.255", "Loopland", "Home Province", "Localhost City", "Port District" },
			{ "10.0.0.0", "10.255.255.255", "Privatia", "Ten Province", "Intranet City", "Lan District" } };

	public final List<JSONObject> sightings = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> deviceInfos = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Hardware type to firmware number to the A and B images. */
	private final Map<Integer, TreeMap<Integer, byte[][]>> firmware = Collections.synchronizedMap(new TreeMap<Integer, TreeMap<Integer, byte[][]>>());
	private HttpServer sdkServer;
	private HttpServer lookupServer;

	public void addFirmware(int hardwareType, int firmwareNum, byte[] imageA, byte[] imageB) {
		TreeMap<Integer, byte[][]> images = firmware.get(hardwareType);
		if (images == null) {
			images = new TreeMap<Integer, byte[][]>();
			firmware.put(hardwareType, images);
		}
		images.put(firmwareNum, new byte[][] { imageA, imageB });
	}

	public ServerStandIn start() throws IOException {
		sdkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8183), 0);
		sdkServer.createContext("/rest/analyse/checkKey", json(body -> new JSONObject().put("code", 401).put("title", CHECK_KEY_TITLE)));
		sdkServer.createContext("/rest/analyse/batchInsert", json(body -> {
			JSONArray list = body.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				sightings.add(list.getJSONObject(i));
			}
			return new JSONObject().put("code", 200);
		}));
		sdkServer.createContext("/rest/analyse/insertDeviceInfo", json(body -> {
			deviceInfos.add(body);
			return new JSONObject().put("code", 200);
		}));
		sdkServer.createContext("/rest/version/deviceVersion", json(this::deviceVersion));
		sdkServer.createContext("/firmware/", this::serveImage);
		sdkServer.start();
		lookupServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		lookupServer.createContext("/iplookup/iplookup.php", exchange -> {
			JSONObject answer = lookup(exchange.getRemoteAddress().getAddress().getHostAddress());
			respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		});
		lookupServer.start();
		return this;
	}

	public void stop() {
		sdkServer.stop(0);
		lookupServer.stop(0);
	}

	private JSONObject deviceVersion(JSONObject body) throws JSONException {
		int type = Integer.parseInt(body.getString("hardwareType"));
		TreeMap<Integer, byte[][]> images = firmware.get(type);
		if (images == null) {
			return new JSONObject().put("code", 404);
		}
		int newest = images.lastKey();
		String base = "http://sdk.vendor.example:8183/firmware/" + type + "/" + newest + "/";
		return new JSONObject().put("code", 200).put("firmwareNum", newest).put("firmwareAUrl", base + "A.bin")
				.put("firmwareBUrl", base + "B.bin");
	}

	/** GET /firmware/{type}/{num}/{A|B}.bin */
	private void serveImage(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		byte[] image = null;
		try {
			byte[][] pair = firmware.get(Integer.parseInt(parts[2])).get(Integer.parseInt(parts[3]));
			image = "A.bin".equals(parts[4]) ? pair[0] : "B.bin".equals(parts[4]) ? pair[1] : null;
		} catch (RuntimeException e) {
			image = null;
		}
		if (image == null) {
			respond(exchange, 404, new byte[0]);
		} else {
			respond(exchange, 200, image);
		}
	}

	private static JSONObject lookup(String address) {
		long value = toLong(address);
		try {
			for (String[] range : ADDRESS_RANGES) {
				if (value >= toLong(range[0]) && value <= toLong(range[1])) {
					return new JSONObject().put("ret", 1).put("country", range[2]).put("province", range[3])
							.put("city", range[4]).put("district", range[5]);
				}
			}
			return new JSONObject().put("ret", -1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long toLong(String address) {
		long value = 0;
		for (String part : address.split("\\.")) {
			value = value * 256 + Integer.parseInt(part);
		}
		return value;
	}

	interface JsonEndpoint {
		JSONObject answer(JSONObject body) throws JSONException;
	}

	private static HttpHandler json(JsonEndpoint endpoint) {
		return exchange -> {
			try {
				JSONObject answer = endpoint.answer(new JSONObject(read(exchange.getRequestBody())));
				respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException | RuntimeException e) {
				respond(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
