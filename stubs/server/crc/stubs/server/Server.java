package crc.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement for the app's servers (events, delay, locations, cameras, signs, public accounts and trips,
 * event feedback, RWIS, snowplows, floodgates, rest areas, static layers, icons, images) and for Google's
 * Places autocomplete, Place details and Directions; also the web pages the app opens (/pages/<name>, from
 * pages/<name>.html). One HTTP server on one port; the first path segment
 * names the service (/events, /delay, ..., /google/maps/api/...). Data come from the JSON files of a folder
 * (stubs/data) and live in memory; what the app sends (accounts, tokens, trips, feedback) is kept there.
 * A text value "now", "now-10m" (s, m, h, d) in a data file becomes epoch milliseconds at load ("...:iso"
 * gives an ISO UTC date string).
 */
public final class Server {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
	private static final GeometryFactory GEOMETRIES = new GeometryFactory();
	private static final Pattern NOW = Pattern.compile("now(?:([+-]\\d+)([smhd]))?(:iso)?");
	private static final double EARTH_RADIUS_METERS = 6371008.8;
	private static final double METERS_PER_MILE = 1609.344;

	private static HttpServer s_server;
	private static File s_dataDir;
	private static final Map<String, JsonNode> s_data = new HashMap<>();
	private static final Map<Integer, Account> s_accounts = new LinkedHashMap<>();
	private static final Map<String, Integer> s_tokens = new HashMap<>();
	private static final Map<String, List<ObjectNode>> s_feedback = new HashMap<>();
	private static final Map<String, String> s_sentMessages = new HashMap<>();
	private static final Map<String, byte[]> s_pngs = new HashMap<>();
	private static int s_nextId = 1;

	private Server() {
	}

	/** One public account with its password, tokens sent to it, trips and alert schedules. */
	private static final class Account {
		ObjectNode json;
		String password;
		String activationToken;
		String pendingPhone;
		int pendingCarrierId;
		String verificationCode;
		final Map<Integer, ObjectNode> trips = new LinkedHashMap<>();
		final Map<Integer, ObjectNode> schedules = new HashMap<>();
	}

	/** An error answer: status and message. */
	private static final class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request: method, path segments, decoded query, body. */
	private static final class Req {
		String method;
		String[] path;
		final Map<String, String> query = new HashMap<>();
		byte[] body;
		String[] captures;

		boolean is(String method, String pattern) {
			String[] parts = pattern.split("/");
			if (!this.method.equals(method)) {
				return false;
			}
			boolean rest = parts[parts.length - 1].equals("**");
			if (rest ? path.length < parts.length : path.length != parts.length) {
				return false;
			}
			List<String> found = new ArrayList<>();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals("**")) {
					found.add(String.join("/", Arrays.copyOfRange(path, i, path.length)));
				} else if (parts[i].equals("*")) {
					found.add(path[i]);
				} else if (!parts[i].equals(path[i])) {
					return false;
				}
			}
			captures = found.toArray(new String[0]);
			return true;
		}

		String q(String name) {
			return query.get(name);
		}

		JsonNode json() {
			try {
				return body.length == 0 ? NODES.objectNode() : MAPPER.readTree(body);
			} catch (IOException e) {
				throw new HttpError(400, "The request body is not JSON");
			}
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Replacement server on http://localhost:" + args[0] + " with data from " + args[1]);
	}

	public static synchronized void start(int port, File dataDir) throws IOException {
		s_dataDir = dataDir;
		s_data.clear();
		s_accounts.clear();
		s_tokens.clear();
		s_feedback.clear();
		s_sentMessages.clear();
		s_nextId = 1;
		s_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		s_server.createContext("/", Server::handle);
		s_server.start();
	}

	public static synchronized void stop() {
		if (s_server != null) {
			s_server.stop(0);
			s_server = null;
		}
	}

	/**
	 * The text last "sent" by e-mail or SMS to an address or phone number: the activation link
	 * (http://localhost/activateAccount?accountId=...&activationToken=...) after an account is created,
	 * the verification code after a phone change, the reset token after a reset request.
	 */
	public static synchronized String lastMessageTo(String address) {
		return s_sentMessages.get(address);
	}

	/**
	 * The feedback stored for an event, oldest first, as JSON: {"responseId", "userFreeText"} for a
	 * JSON submission, {"responseId", "audioBytes"} for an audio upload.
	 */
	public static synchronized List<String> storedFeedback(String eventId) {
		List<String> stored = new ArrayList<>();
		for (ObjectNode submission : s_feedback.getOrDefault(eventId, new ArrayList<>())) {
			stored.add(submission.toString());
		}
		return stored;
	}

	//<editor-fold desc="HTTP">

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json";
		try {
			Req r = new Req();
			r.method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			List<String> segments = new ArrayList<>();
			for (String s : path.split("/")) {
				if (!s.isEmpty()) {
					segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
				}
			}
			r.path = segments.toArray(new String[0]);
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
					r.query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			r.body = exchange.getRequestBody().readAllBytes();
			Object result;
			synchronized (Server.class) {
				result = route(r);
			}
			if (result instanceof byte[]) {
				out = (byte[]) result;
				type = r.path[0].equals("pages") ? "text/html; charset=utf-8" : "image/png";
			} else {
				out = MAPPER.writeValueAsBytes(result);
			}
		} catch (HttpError e) {
			status = e.status;
			out = MAPPER.writeValueAsBytes(NODES.objectNode().put("message", e.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = MAPPER.writeValueAsBytes(NODES.objectNode().put("message", String.valueOf(e)));
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Object route(Req r) throws IOException {
		if (r.is("GET", "*/version")) {
			JsonNode version = data("versions.json").get(r.path[0]);
			if (version == null) {
				throw new HttpError(404, "Not found");
			}
			return version;
		}
		if (r.path.length == 0) {
			throw new HttpError(404, "Not found");
		}
		switch (r.path[0]) {
			case "events": return events(r);
			case "delay":
				if (r.is("GET", "delay/eventDelays")) return data("delays.json");
				if (r.is("GET", "delay/eventDelays/*")) return byId("delays.json", "situationIdentifier", r.captures[0]);
				break;
			case "locations": return locations(r);
			case "cameras": return cameras(r);
			case "signs":
				if (r.is("GET", "signs/signs")) return data("signs.json");
				break;
			case "floodgates":
				if (r.is("GET", "floodgates/floodgates/statewide")) return data("floodgates.json");
				break;
			case "restareas":
				if (r.is("GET", "restareas/restAreas")) return data("restAreas.json");
				break;
			case "rwis":
				if (r.is("GET", "rwis/config/fieldsDisplay")) return data("rwisFieldsDisplay.json");
				if (r.is("GET", "rwis/stationReports")) return data("rwisStations.json");
				break;
			case "snowplows": return snowplows(r);
			case "static":
				if (r.is("GET", "static/*") && data("static.json").has(r.captures[0])) return data("static.json").get(r.captures[0]);
				break;
			case "icons":
				if (r.is("GET", "icons/**")) return png(r.captures[0], 24, 24);
				break;
			case "images":
				if (r.is("GET", "images/**")) return png(r.captures[0], 320, 240);
				break;
			case "pages":
				if (r.is("GET", "pages/*")) return page(r.captures[0]);
				break;
			case "publicaccounts": return accounts(r);
			case "feedback": return feedback(r);
			case "google": return google(r);
			default:
				break;
		}
		throw new HttpError(404, "Not found");
	}

	//</editor-fold>

	//<editor-fold desc="Data">

	/** The contents of a data file, loaded on first use, with "now..." values resolved. */
	private static JsonNode data(String file) throws IOException {
		JsonNode node = s_data.get(file);
		if (node == null) {
			node = resolveTimes(MAPPER.readTree(new File(s_dataDir, file)));
			s_data.put(file, node);
		}
		return node;
	}

	private static JsonNode resolveTimes(JsonNode node) {
		if (node.isTextual()) {
			Matcher m = NOW.matcher(node.asText());
			if (m.matches()) {
				long time = System.currentTimeMillis();
				if (m.group(1) != null) {
					long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60000L : "h".equals(m.group(2)) ? 3600000L : 86400000L;
					time += Long.parseLong(m.group(1)) * unit;
				}
				if (m.group(3) == null) {
					return NODES.numberNode(time);
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return new TextNode(format.format(new Date(time)));
			}
		} else if (node.isObject()) {
			for (Map.Entry<String, JsonNode> field : node.properties()) {
				field.setValue(resolveTimes(field.getValue()));
			}
		} else if (node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				((ArrayNode) node).set(i, resolveTimes(node.get(i)));
			}
		}
		return node;
	}

	private static JsonNode byId(String file, String idField, String id) throws IOException {
		for (JsonNode item : data(file)) {
			if (item.path(idField).asText().equals(id)) {
				return item;
			}
		}
		throw new HttpError(404, "No item with id " + id);
	}

	private static List<String> csv(String value) {
		List<String> list = new ArrayList<>();
		if (value != null) {
			for (String s : value.split(",")) {
				if (!s.trim().isEmpty()) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}

	private static List<String> strings(JsonNode array) {
		List<String> list = new ArrayList<>();
		for (JsonNode s : array) {
			list.add(s.asText());
		}
		return list;
	}

	//</editor-fold>

	//<editor-fold desc="Geometry">

	/** A GeoJSON geometry ([lon,lat] positions) as a JTS geometry with x = lon, y = lat. */
	private static Geometry geometry(JsonNode g) {
		JsonNode c = g.path("coordinates");
		switch (g.path("type").asText()) {
			case "Point": return GEOMETRIES.createPoint(coordinate(c));
			case "MultiPoint": return GEOMETRIES.createMultiPoint(coordinates(c));
			case "LineString": return GEOMETRIES.createLineString(coordinates(c));
			case "MultiLineString": {
				LineString[] lines = new LineString[c.size()];
				for (int i = 0; i < lines.length; i++) {
					lines[i] = GEOMETRIES.createLineString(coordinates(c.get(i)));
				}
				return GEOMETRIES.createMultiLineString(lines);
			}
			case "Polygon": return polygon(c);
			case "MultiPolygon": {
				Polygon[] polygons = new Polygon[c.size()];
				for (int i = 0; i < polygons.length; i++) {
					polygons[i] = polygon(c.get(i));
				}
				return GEOMETRIES.createMultiPolygon(polygons);
			}
			default: throw new HttpError(400, "Unknown geometry type " + g.path("type").asText());
		}
	}

	private static Polygon polygon(JsonNode rings) {
		LinearRing[] holes = new LinearRing[rings.size() - 1];
		for (int i = 0; i < holes.length; i++) {
			holes[i] = GEOMETRIES.createLinearRing(coordinates(rings.get(i + 1)));
		}
		return GEOMETRIES.createPolygon(GEOMETRIES.createLinearRing(coordinates(rings.get(0))), holes);
	}

	private static Coordinate coordinate(JsonNode position) {
		return new Coordinate(position.get(0).asDouble(), position.get(1).asDouble());
	}

	private static Coordinate[] coordinates(JsonNode positions) {
		Coordinate[] result = new Coordinate[positions.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = coordinate(positions.get(i));
		}
		return result;
	}

	private static Geometry point(double lat, double lon) {
		return GEOMETRIES.createPoint(new Coordinate(lon, lat));
	}

	/** The corridor of a geometry-filter body: its geometry widened by geometryPadding degrees. */
	private static Geometry corridor(JsonNode body) {
		if (!body.has("geometry")) {
			throw new HttpError(400, "A geometry is required");
		}
		return geometry(body.get("geometry")).buffer(body.path("geometryPadding").asDouble(0));
	}

	/** The "[minLon,minLat,maxLon,maxLat]" query parameter as a rectangle, or null when absent. */
	private static Geometry boundsParam(String value) {
		if (value == null) {
			return null;
		}
		List<String> parts = csv(value.replace("[", "").replace("]", ""));
		if (parts.size() != 4) {
			throw new HttpError(400, "bounds must be [minLon,minLat,maxLon,maxLat]");
		}
		return GEOMETRIES.toGeometry(new Envelope(Double.parseDouble(parts.get(0)), Double.parseDouble(parts.get(2)),
				Double.parseDouble(parts.get(1)), Double.parseDouble(parts.get(3))));
	}

	private static ObjectNode latLngRect(Envelope e) {
		return NODES.objectNode().put("minLat", e.getMinY()).put("minLon", e.getMinX()).put("maxLat", e.getMaxY()).put("maxLon", e.getMaxX());
	}

	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
	}

	/** The public encoded-polyline format of a list of [lat, lng] points. */
	private static String encodePolyline(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long value, StringBuilder out) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	//</editor-fold>

	//<editor-fold desc="Events, delay, locations">

	private static Object events(Req r) throws IOException {
		if (r.is("POST", "events/eventMapFeatures/updateMap")) {
			return updateMap(r.json());
		}
		if (r.is("GET", "events/eventMapFeatures")) {
			ArrayNode result = NODES.arrayNode();
			for (JsonNode e : selectEvents(r.q("eventClassifications"), boundsParam(r.q("bounds")), r.q("maxBeginDateOffset"))) {
				result.add(e.get("feature"));
			}
			return result;
		}
		if (r.is("GET", "events/eventMapFeatures/*")) {
			return event(r.captures[0]).get("feature");
		}
		if (r.is("GET", "events/eventReports")) {
			ArrayNode result = NODES.arrayNode();
			for (JsonNode e : selectEvents(r.q("eventClassifications"), boundsParam(r.q("bounds")), r.q("maxBeginDateOffset"))) {
				result.add(e.get("report"));
			}
			return result;
		}
		if (r.is("POST", "events/eventReports/geometryFilter")) {
			JsonNode body = r.json();
			Geometry corridor = corridor(body);
			String classifications = body.has("eventClassifications") ? String.join(",", strings(body.get("eventClassifications"))) : null;
			ArrayNode result = NODES.arrayNode();
			for (JsonNode e : selectEvents(classifications, corridor, body.path("maxBeginDateOffset").asText(null))) {
				int priority = e.path("report").path("priority").asInt();
				if (priority >= body.path("minPriority").asInt(Integer.MIN_VALUE) && priority <= body.path("maxPriority").asInt(Integer.MAX_VALUE)) {
					result.add(e.get("report"));
				}
			}
			return result;
		}
		if (r.is("GET", "events/eventReports/*")) {
			return event(r.captures[0]).get("report");
		}
		if (r.is("GET", "events/eventCount")) {
			return selectEvents(r.q("eventClassifications"), null, r.q("maxBeginDateOffset")).size();
		}
		if (r.is("GET", "events/routeStatistics")) {
			List<JsonNode> reports = new ArrayList<>();
			for (JsonNode e : selectEvents(r.q("eventClassifications"), null, r.q("maxBeginDateOffset"))) {
				reports.add(e.get("report").get("location"));
			}
			return routeStatistics(reports, "fipsCode", "routeDesignator", r);
		}
		throw new HttpError(404, "Not found");
	}

	private static JsonNode event(String id) throws IOException {
		for (JsonNode e : data("events.json")) {
			if (e.get("feature").get("id").asText().equals(id)) {
				return e;
			}
		}
		throw new HttpError(404, "No event with id " + id);
	}

	/**
	 * The events of one of the classifications (all when none is given), whose feature geometry meets the
	 * area (any when null), and that begin before now plus maxBeginDateOffset milliseconds (when given).
	 */
	private static List<JsonNode> selectEvents(String classifications, Geometry area, String maxBeginDateOffset) throws IOException {
		List<String> wanted = csv(classifications);
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode e : data("events.json")) {
			if (!wanted.isEmpty() && !wanted.contains(e.path("classification").asText())) {
				continue;
			}
			if (area != null && !area.intersects(geometry(e.get("feature").get("geometry")))) {
				continue;
			}
			if (maxBeginDateOffset != null && !maxBeginDateOffset.isEmpty()
					&& e.path("report").path("beginTime").path("time").asLong() > System.currentTimeMillis() + Long.parseLong(maxBeginDateOffset)) {
				continue;
			}
			result.add(e);
		}
		return result;
	}

	/** The map sync: features in view that the app lacks (add), holds in an older version (update), or holds but are no longer in view (remove, by id). */
	private static ObjectNode updateMap(JsonNode body) throws IOException {
		JsonNode b = body.path("bounds");
		Geometry view = GEOMETRIES.toGeometry(new Envelope(b.path("minLon").asDouble(), b.path("maxLon").asDouble(),
				b.path("minLat").asDouble(), b.path("maxLat").asDouble()));
		String classifications = body.has("eventClassifications") ? String.join(",", strings(body.get("eventClassifications"))) : null;
		int zoom = body.path("zoom").asInt();
		List<String> knownKeys = strings(body.path("knownKeys"));
		Map<String, String> idOfKey = new HashMap<>();
		for (JsonNode e : data("events.json")) {
			idOfKey.put(e.get("feature").path("key").asText(), e.get("feature").get("id").asText());
		}
		List<String> knownIds = new ArrayList<>();
		for (String key : knownKeys) {
			if (idOfKey.containsKey(key)) {
				knownIds.add(idOfKey.get(key));
			}
		}
		ObjectNode result = NODES.objectNode();
		ArrayNode add = result.putArray("add");
		ArrayNode update = result.putArray("update");
		ArrayNode remove = result.putArray("remove");
		List<String> shownIds = new ArrayList<>();
		for (JsonNode e : selectEvents(classifications, view, body.path("maxBeginDateOffset").asText(null))) {
			JsonNode feature = e.get("feature");
			JsonNode range = feature.path("representation").path("displayConditions").path("zoomLevelRange");
			if (zoom < range.path("min").asInt(Integer.MIN_VALUE) || zoom > range.path("max").asInt(Integer.MAX_VALUE)) {
				continue;
			}
			String id = feature.get("id").asText();
			shownIds.add(id);
			if (!knownIds.contains(id)) {
				add.add(feature);
			} else if (!knownKeys.contains(feature.path("key").asText())) {
				update.add(feature);
			}
		}
		for (String id : knownIds) {
			if (!shownIds.contains(id)) {
				remove.add(id);
			}
		}
		return result;
	}

	/** Counts of items per route (fips, designator), filtered by searchText and maxRoadClassification. */
	private static ArrayNode routeStatistics(List<JsonNode> locations, String fipsField, String routeField, Req r) throws IOException {
		Map<String, ObjectNode> byRoute = new LinkedHashMap<>();
		String search = r.q("searchText") == null ? "" : r.q("searchText").toLowerCase(Locale.US);
		int maxClassification = r.q("maxRoadClassification") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("maxRoadClassification"));
		for (JsonNode location : locations) {
			int fips = location.path(fipsField).asInt();
			String designator = location.path(routeField).asText();
			JsonNode route = route(fips, designator);
			int classification = route == null ? 1 : route.path("routeClassification").asInt();
			if (!designator.toLowerCase(Locale.US).contains(search) || classification > maxClassification) {
				continue;
			}
			ObjectNode stats = byRoute.get(fips + ":" + designator);
			if (stats == null) {
				stats = NODES.objectNode();
				stats.putObject("routeKey").put("fips", fips).put("routeDesignator", designator);
				stats.put("routeClassification", classification);
				stats.put("routeNameOverride", route == null ? 0 : route.path("routeNameOverride").asInt());
				stats.put("totalCount", 0);
				byRoute.put(fips + ":" + designator, stats);
			}
			stats.put("totalCount", stats.get("totalCount").asInt() + 1);
		}
		ArrayNode result = NODES.arrayNode();
		result.addAll(byRoute.values());
		return result;
	}

	private static JsonNode route(int fips, String designator) throws IOException {
		for (JsonNode route : data("routes.json")) {
			if (route.path("fips").asInt() == fips && route.path("routeDesignator").asText().equals(designator)) {
				return route;
			}
		}
		return null;
	}

	private static Object locations(Req r) throws IOException {
		if (r.is("GET", "locations/shapes/routes/*")) {
			String[] key = r.captures[0].split(":", 2);
			JsonNode route = key.length == 2 && key[0].matches("\\d+") ? route(Integer.parseInt(key[0]), key[1]) : null;
			if (route == null) {
				throw new HttpError(404, "No route " + r.captures[0]);
			}
			ObjectNode shape = NODES.objectNode().put("id", r.captures[0]);
			shape.set("bounds", latLngRect(geometry(route.get("geometry")).getEnvelopeInternal()));
			shape.set("geometry", route.get("geometry"));
			return shape;
		}
		if (r.is("POST", "locations/snapToRoutePoint")) {
			double lat = Double.parseDouble(r.q("latitude"));
			double lon = Double.parseDouble(r.q("longitude"));
			double maxMiles = Double.parseDouble(r.q("maxDistanceMiles"));
			ObjectNode best = null;
			double bestMiles = maxMiles;
			for (JsonNode route : data("routes.json")) {
				Coordinate snapped = DistanceOp.nearestPoints(geometry(route.get("geometry")), point(lat, lon))[0];
				double miles = meters(lat, lon, snapped.y, snapped.x) / METERS_PER_MILE;
				if (miles <= bestMiles) {
					bestMiles = miles;
					double along = milesAlong(route.get("geometry"), snapped) + route.path("startMile").asDouble();
					best = NODES.objectNode().put("latitude", snapped.y).put("longitude", snapped.x)
							.put("linearReference", along).put("dotLinearReference", along)
							.put("routeId", route.path("routeId").asInt()).put("routeName", route.path("routeDesignator").asText());
				}
			}
			if (best == null) {
				throw new HttpError(404, "No route within " + maxMiles + " miles");
			}
			return best;
		}
		throw new HttpError(404, "Not found");
	}

	/** Miles from the start of a (Multi)LineString to the point on it nearest to the given one. */
	private static double milesAlong(JsonNode g, Coordinate target) {
		JsonNode lines = g.path("type").asText().equals("LineString") ? NODES.arrayNode().add(g.get("coordinates")) : g.get("coordinates");
		double total = 0;
		double bestTotal = 0;
		double bestDistance = Double.MAX_VALUE;
		for (JsonNode line : lines) {
			Coordinate[] c = coordinates(line);
			for (int i = 0; i + 1 < c.length; i++) {
				LineString segment = GEOMETRIES.createLineString(new Coordinate[] {c[i], c[i + 1]});
				Coordinate onSegment = DistanceOp.nearestPoints(segment, GEOMETRIES.createPoint(target))[0];
				double distance = onSegment.distance(target);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestTotal = total + meters(c[i].y, c[i].x, onSegment.y, onSegment.x);
				}
				total += meters(c[i].y, c[i].x, c[i + 1].y, c[i + 1].x);
			}
		}
		return bestTotal / METERS_PER_MILE;
	}

	//</editor-fold>

	//<editor-fold desc="Cameras, snowplows, images">

	private static Object cameras(Req r) throws IOException {
		if (r.is("GET", "cameras/cameras")) {
			return data("cameras.json");
		}
		if (r.is("GET", "cameras/cameras/*")) {
			return byId("cameras.json", "id", r.captures[0]);
		}
		if (r.is("POST", "cameras/cameras/geometryFilter")) {
			Geometry corridor = corridor(r.json());
			ArrayNode result = NODES.arrayNode();
			for (JsonNode camera : data("cameras.json")) {
				if (camera.path("public").asBoolean() && corridor.intersects(point(camera.path("location").path("latitude").asDouble(), camera.path("location").path("longitude").asDouble()))) {
					result.add(camera);
				}
			}
			return result;
		}
		if (r.is("GET", "cameras/routeStatistics")) {
			List<JsonNode> locations = new ArrayList<>();
			for (JsonNode camera : data("cameras.json")) {
				if (camera.path("public").asBoolean()) {
					locations.add(camera.path("location"));
				}
			}
			return routeStatistics(locations, "fips", "routeId", r);
		}
		throw new HttpError(404, "Not found");
	}

	private static Object snowplows(Req r) throws IOException {
		if (r.is("GET", "snowplows/plows")) {
			return plows(r, null);
		}
		if (r.is("GET", "snowplows/plows/*")) {
			for (JsonNode plow : plows(r, null)) {
				if (plow.path("id").asText().equals(r.captures[0])) {
					return plow;
				}
			}
			throw new HttpError(404, "No plow with id " + r.captures[0]);
		}
		if (r.is("POST", "snowplows/plows/geometryFilter")) {
			return plows(r, corridor(r.json()));
		}
		if (r.is("GET", "snowplows/images/**")) {
			return png(r.captures[0], 320, 240);
		}
		throw new HttpError(404, "Not found");
	}

	/**
	 * The plows with their statuses not older than lastUpdatedLocationPlowOffset ms (plows left without any
	 * are dropped), images dropped from statuses older than lastUpdatedImagePlowOffset ms, and, with a
	 * corridor, only plows whose latest status lies in it.
	 */
	private static ArrayNode plows(Req r, Geometry corridor) throws IOException {
		long now = System.currentTimeMillis();
		String locationOffset = r.q("lastUpdatedLocationPlowOffset");
		String imageOffset = r.q("lastUpdatedImagePlowOffset");
		ArrayNode result = NODES.arrayNode();
		for (JsonNode plow : data("plows.json")) {
			ObjectNode copy = plow.deepCopy();
			ArrayNode statuses = copy.putArray("statuses");
			ObjectNode latest = null;
			for (JsonNode status : plow.path("statuses")) {
				long time = status.path("timestamp").asLong();
				if (locationOffset != null && time < now - Long.parseLong(locationOffset)) {
					continue;
				}
				ObjectNode s = status.deepCopy();
				if (imageOffset != null && time < now - Long.parseLong(imageOffset)) {
					s.remove("imageRef");
				}
				statuses.add(s);
				if (latest == null || time > latest.path("timestamp").asLong()) {
					latest = s;
				}
			}
			if (latest == null || corridor != null && !corridor.intersects(point(latest.path("latitude").asDouble(), latest.path("longitude").asDouble()))) {
				continue;
			}
			result.add(copy);
		}
		return result;
	}

	/** A plain PNG placeholder, its colour taken from the name. */
	private static byte[] png(String name, int width, int height) throws IOException {
		String key = name + "|" + width + "x" + height;
		byte[] bytes = s_pngs.get(key);
		if (bytes == null) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f)));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, width - 1, height - 1);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			bytes = out.toByteArray();
			s_pngs.put(key, bytes);
		}
		return bytes;
	}

	/** The web page pages/<name>.html of the data folder. */
	private static byte[] page(String name) throws IOException {
		File file = new File(new File(s_dataDir, "pages"), name + ".html");
		if (!file.isFile()) {
			throw new HttpError(404, "No page " + name);
		}
		return Files.readAllBytes(file.toPath());
	}

	//</editor-fold>

	//<editor-fold desc="Public accounts and trips">

	private static Object accounts(Req r) throws IOException {
		if (r.is("GET", "publicaccounts/mobileCarriers")) {
			return data("mobileCarriers.json");
		}
		if (r.is("POST", "publicaccounts/authTokens")) {
			JsonNode body = r.json();
			Account account = accountByUserId(body.path("userId").asText());
			if (account == null || !account.password.equals(body.path("password").asText())) {
				throw new HttpError(401, "The e-mail address or password is incorrect.");
			}
			return token(account);
		}
		if (r.is("POST", "publicaccounts/accounts/createAccountAndLogin")) {
			return createAccount(r.json());
		}
		if (r.is("POST", "publicaccounts/accounts/password/requestReset")) {
			Account account = accountByUserId(r.q("userId"));
			if (account == null) {
				throw new HttpError(404, "No account exists for " + r.q("userId") + ".");
			}
			s_sentMessages.put(account.json.get("email").asText(), UUID.randomUUID().toString());
			return NODES.objectNode();
		}
		if (r.path.length < 3 || !r.path[1].equals("accounts") || !r.path[2].matches("\\d+")) {
			throw new HttpError(404, "Not found");
		}
		Account account = s_accounts.get(Integer.parseInt(r.path[2]));
		if (account == null) {
			throw new HttpError(404, "No account with id " + r.path[2] + ".");
		}
		ObjectNode json = account.json;
		if (r.is("POST", "publicaccounts/accounts/*/activate")) {
			if (account.activationToken == null || !account.activationToken.equals(r.q("activationToken"))) {
				throw new HttpError(400, "The activation token is not valid for this account.");
			}
			json.put("accountStatus", "ACTIVE");
			account.activationToken = null;
			return true;
		}
		if (r.is("POST", "publicaccounts/accounts/*/settings/password/change")) {
			if (!account.password.equals(r.q("oldPassword"))) {
				throw new HttpError(403, "The current password is incorrect.");
			}
			account.password = r.q("newPassword");
			return NODES.objectNode();
		}
		if (r.is("DELETE", "publicaccounts/accounts/*")) {
			if (!account.password.equals(r.q("password"))) {
				throw new HttpError(403, "The password is incorrect.");
			}
			s_accounts.remove(json.get("id").asInt());
			s_tokens.values().removeIf(id -> id == json.get("id").asInt());
			return NODES.objectNode();
		}
		checkToken(r, json.get("id").asInt());
		if (r.is("GET", "publicaccounts/accounts/*")) {
			return json;
		}
		if (r.is("PUT", "publicaccounts/accounts/*/settings/basic")) {
			JsonNode body = r.json();
			json.put("firstName", body.path("firstName").asText()).put("lastName", body.path("lastName").asText());
			return json;
		}
		if (r.is("POST", "publicaccounts/accounts/*/settings/email/change")) {
			String email = r.json().path("email").asText();
			Account other = accountByUserId(email);
			if (other != null && other != account) {
				throw new HttpError(409, "An account already exists for " + email + ".");
			}
			json.put("email", email).put("userId", email);
			return json;
		}
		if (r.is("PUT", "publicaccounts/accounts/*/settings/alertd")) {
			JsonNode body = r.json();
			ObjectNode settings = (ObjectNode) json.get("alertSettings");
			for (String field : new String[] {"smsAlertEnabled", "priorityThreshold", "statewideEmergencyAlertsEnabled"}) {
				if (body.has(field)) {
					settings.set(field, body.get(field));
				}
			}
			return settings;
		}
		if (r.is("POST", "publicaccounts/accounts/*/settings/sms/change")) {
			JsonNode body = r.json();
			account.pendingPhone = body.path("phoneNumber").asText();
			account.pendingCarrierId = body.path("mobileCarrierId").asInt(-999);
			account.verificationCode = String.format(Locale.US, "%06d", ThreadLocalRandom.current().nextInt(1000000));
			s_sentMessages.put(account.pendingPhone, account.verificationCode);
			return body;
		}
		if (r.is("POST", "publicaccounts/accounts/*/settings/sms/verify")) {
			if (account.verificationCode == null || !account.verificationCode.equals(r.q("verificationCode"))) {
				throw new HttpError(400, "The verification code is not correct.");
			}
			((ObjectNode) json.get("alertSettings")).put("phoneNumber", account.pendingPhone).put("mobileCarrierId", account.pendingCarrierId);
			account.verificationCode = null;
			return NODES.objectNode();
		}
		return trips(r, account);
	}

	private static Account accountByUserId(String userId) {
		for (Account account : s_accounts.values()) {
			if (account.json.get("userId").asText().equalsIgnoreCase(userId)) {
				return account;
			}
		}
		return null;
	}

	private static ObjectNode token(Account account) {
		String id = UUID.randomUUID().toString();
		s_tokens.put(id, account.json.get("id").asInt());
		return NODES.objectNode().put("id", id).put("accountId", account.json.get("id").asInt());
	}

	private static void checkToken(Req r, int accountId) {
		Integer owner = r.q("authTokenId") == null ? null : s_tokens.get(r.q("authTokenId"));
		if (owner == null || owner != accountId) {
			throw new HttpError(401, "Your session has expired. Please log in again.");
		}
	}

	private static ObjectNode createAccount(JsonNode body) {
		String email = body.path("email").asText();
		if (email.isEmpty() || body.path("password").asText().isEmpty()) {
			throw new HttpError(400, "An e-mail address and a password are required.");
		}
		if (accountByUserId(email) != null) {
			throw new HttpError(409, "An account already exists for " + email + ".");
		}
		Account account = new Account();
		account.password = body.path("password").asText();
		account.activationToken = UUID.randomUUID().toString();
		account.json = NODES.objectNode().put("id", s_nextId++).put("userId", email).put("accountStatus", "PENDING")
				.put("firstName", body.path("firstName").asText()).put("lastName", body.path("lastName").asText()).put("email", email);
		account.json.putObject("alertSettings").put("smsAlertEnabled", false).put("priorityThreshold", 10)
				.put("statewideEmergencyAlertsEnabled", false).put("phoneNumber", "").put("mobileCarrierId", -999);
		s_accounts.put(account.json.get("id").asInt(), account);
		s_sentMessages.put(email, "http://localhost/activateAccount?accountId=" + account.json.get("id").asInt()
				+ "&activationToken=" + account.activationToken);
		ObjectNode result = NODES.objectNode();
		result.set("userAccount", account.json);
		result.set("authToken", token(account));
		return result;
	}

	private static Object trips(Req r, Account account) {
		boolean embed = "alertSchedule".equals(r.q("embed"));
		if (r.is("GET", "publicaccounts/accounts/*/trips")) {
			ArrayNode result = NODES.arrayNode();
			for (ObjectNode trip : account.trips.values()) {
				result.add(withSchedule(account, trip, embed));
			}
			return result;
		}
		if (r.is("POST", "publicaccounts/accounts/*/trips")) {
			ObjectNode trip = (ObjectNode) r.json();
			trip.remove("embedded");
			trip.put("id", s_nextId++);
			account.trips.put(trip.get("id").asInt(), trip);
			return withSchedule(account, trip, embed);
		}
		if (r.path.length < 5 || !r.path[3].equals("trips") || !r.path[4].matches("\\d+") || !account.trips.containsKey(Integer.parseInt(r.path[4]))) {
			throw new HttpError(404, "Not found");
		}
		int tripId = Integer.parseInt(r.path[4]);
		if (r.is("PUT", "publicaccounts/accounts/*/trips/*")) {
			ObjectNode trip = (ObjectNode) r.json();
			trip.remove("embedded");
			trip.put("id", tripId);
			account.trips.put(tripId, trip);
			return withSchedule(account, trip, embed);
		}
		if (r.is("DELETE", "publicaccounts/accounts/*/trips/*")) {
			account.trips.remove(tripId);
			account.schedules.remove(tripId);
			return NODES.objectNode();
		}
		if (r.is("POST", "publicaccounts/accounts/*/trips/*/alertSchedules")) {
			ObjectNode schedule = (ObjectNode) r.json();
			schedule.put("id", s_nextId++).put("lastUpdated", System.currentTimeMillis());
			account.schedules.put(tripId, schedule);
			return schedule;
		}
		ObjectNode schedule = account.schedules.get(tripId);
		if (r.path.length != 7 || schedule == null || !r.path[6].equals(schedule.get("id").asText())) {
			throw new HttpError(404, "Not found");
		}
		if (r.is("PUT", "publicaccounts/accounts/*/trips/*/alertSchedules/*")) {
			schedule = (ObjectNode) r.json();
			schedule.put("id", Integer.parseInt(r.path[6])).put("lastUpdated", System.currentTimeMillis());
			account.schedules.put(tripId, schedule);
			return schedule;
		}
		if (r.is("DELETE", "publicaccounts/accounts/*/trips/*/alertSchedules/*")) {
			account.schedules.remove(tripId);
			return NODES.objectNode();
		}
		throw new HttpError(404, "Not found");
	}

	private static ObjectNode withSchedule(Account account, ObjectNode trip, boolean embed) {
		ObjectNode copy = trip.deepCopy();
		ObjectNode schedule = account.schedules.get(trip.get("id").asInt());
		if (embed && schedule != null) {
			copy.putObject("embedded").set("alertSchedule", schedule);
		}
		return copy;
	}

	//</editor-fold>

	//<editor-fold desc="Event feedback">

	private static Object feedback(Req r) throws IOException {
		if (r.is("GET", "feedback/config/feedbackSummaryFormats")) {
			return data("feedbackSummaryFormats.json");
		}
		if (r.path.length < 4 || !r.path[1].equals("eventReports")) {
			throw new HttpError(404, "Not found");
		}
		String eventId = r.path[2];
		event(eventId);
		JsonNode tree = null;
		for (JsonNode entry : data("feedbackTrees.json")) {
			if (!entry.has("eventIds") ? tree == null : strings(entry.get("eventIds")).contains(eventId)) {
				tree = entry.get("tree");
			}
		}
		if (tree == null) {
			throw new HttpError(404, "No feedback for event " + eventId);
		}
		if (r.is("GET", "feedback/eventReports/*/feedbackTree")) {
			return tree;
		}
		if (r.is("GET", "feedback/eventReports/*/feedbackSummary")) {
			Map<String, ObjectNode> counts = new LinkedHashMap<>();
			for (ObjectNode submission : s_feedback.getOrDefault(eventId, new ArrayList<>())) {
				String responseId = submission.get("responseId").asText();
				ObjectNode count = counts.computeIfAbsent(responseId,
						id -> NODES.objectNode().put("situationId", eventId).put("responseId", id).put("count", 0));
				count.put("count", count.get("count").asInt() + 1);
			}
			ArrayNode result = NODES.arrayNode();
			result.addAll(counts.values());
			return result;
		}
		if (r.is("POST", "feedback/eventReports/*/feedback")) {
			ObjectNode submission;
			if (r.q("responseId") != null) {
				submission = NODES.objectNode().put("responseId", r.q("responseId"));
			} else {
				JsonNode body = r.json();
				submission = NODES.objectNode().put("responseId", body.path("responseId").asText());
				if (body.hasNonNull("userFreeText")) {
					submission.put("userFreeText", body.get("userFreeText").asText());
				}
			}
			if (!hasNode(tree.path("nodes"), submission.get("responseId").asText())) {
				throw new HttpError(400, "Unknown response " + submission.get("responseId").asText());
			}
			ObjectNode stored = submission.deepCopy();
			if (r.q("responseId") != null) {
				stored.put("audioBytes", r.body.length);
			}
			s_feedback.computeIfAbsent(eventId, id -> new ArrayList<>()).add(stored);
			return submission;
		}
		throw new HttpError(404, "Not found");
	}

	private static boolean hasNode(JsonNode nodes, String id) {
		for (JsonNode node : nodes) {
			if (node.path("id").asText().equals(id) || hasNode(node.path("childNodes"), id)) {
				return true;
			}
		}
		return false;
	}

	//</editor-fold>

	//<editor-fold desc="Google Places and Directions">

	private static Object google(Req r) throws IOException {
		if (r.is("GET", "google/maps/api/place/autocomplete/json")) {
			String input = r.q("input") == null ? "" : r.q("input").trim().toLowerCase(Locale.US);
			ObjectNode result = NODES.objectNode();
			ArrayNode predictions = result.putArray("predictions");
			for (JsonNode place : data("places.json")) {
				if (!input.isEmpty() && place.path("description").asText().toLowerCase(Locale.US).contains(input)) {
					predictions.addObject().put("description", place.path("description").asText()).put("place_id", place.path("place_id").asText());
				}
			}
			result.put("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
			return result;
		}
		if (r.is("GET", "google/maps/api/place/details/json")) {
			for (JsonNode place : data("places.json")) {
				if (place.path("place_id").asText().equals(r.q("placeid"))) {
					double lat = place.path("lat").asDouble();
					double lng = place.path("lng").asDouble();
					ObjectNode result = NODES.objectNode().put("status", "OK");
					ObjectNode geometry = result.putObject("result").putObject("geometry");
					geometry.set("location", location(lat, lng));
					geometry.putObject("viewport").setAll(bounds(lat - 0.005, lng - 0.005, lat + 0.005, lng + 0.005));
					return result;
				}
			}
			return NODES.objectNode().put("status", "NOT_FOUND");
		}
		if (r.is("GET", "google/maps/api/directions/json")) {
			return directions(r);
		}
		throw new HttpError(404, "Not found");
	}

	/** A straight-line route through origin, waypoints and destination; one leg and one step per pair. */
	private static ObjectNode directions(Req r) throws IOException {
		List<double[]> points = new ArrayList<>();
		try {
			points.add(latLng(r.q("origin")));
			for (String waypoint : r.q("waypoints") == null ? new String[0] : r.q("waypoints").split("\\|")) {
				points.add(latLng(waypoint));
			}
			points.add(latLng(r.q("destination")));
		} catch (RuntimeException e) {
			return NODES.objectNode().put("status", "INVALID_REQUEST");
		}
		String mode = r.q("mode") == null ? "driving" : r.q("mode").toLowerCase(Locale.US);
		double metersPerSecond = "walking".equals(mode) ? 1.4 : "bicycling".equals(mode) ? 4.5 : "transit".equals(mode) ? 10 : 25;
		long departure = r.q("departure_time") == null || r.q("departure_time").equals("now")
				? System.currentTimeMillis() / 1000 : Long.parseLong(r.q("departure_time"));
		ObjectNode result = NODES.objectNode().put("status", "OK");
		ObjectNode route = result.putArray("routes").addObject();
		route.put("summary", "Straight line").put("copyrights", "");
		route.putArray("warnings");
		ArrayNode order = route.putArray("waypoint_order");
		for (int i = 0; i < points.size() - 2; i++) {
			order.add(i);
		}
		route.putObject("overview_polyline").put("points", encodePolyline(points));
		Envelope envelope = new Envelope();
		for (double[] p : points) {
			envelope.expandToInclude(p[1], p[0]);
		}
		route.putObject("bounds").setAll(bounds(envelope.getMinY(), envelope.getMinX(), envelope.getMaxY(), envelope.getMaxX()));
		ArrayNode legs = route.putArray("legs");
		long time = departure;
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] from = points.get(i);
			double[] to = points.get(i + 1);
			long distance = Math.round(meters(from[0], from[1], to[0], to[1]));
			long duration = Math.round(distance / metersPerSecond);
			ObjectNode leg = legs.addObject();
			leg.put("start_address", address(from)).put("end_address", address(to));
			leg.set("start_location", location(from[0], from[1]));
			leg.set("end_location", location(to[0], to[1]));
			leg.set("distance", distance(distance));
			leg.set("duration", duration(duration));
			leg.set("departure_time", time(time));
			leg.set("arrival_time", time(time + duration));
			time += duration;
			ObjectNode step = leg.putArray("steps").addObject();
			step.put("travel_mode", mode.toUpperCase(Locale.US)).put("html_instructions", "Head to <b>" + address(to) + "</b>");
			step.set("distance", distance(distance));
			step.set("duration", duration(duration));
			step.set("start_location", location(from[0], from[1]));
			step.set("end_location", location(to[0], to[1]));
			step.putObject("polyline").put("points", encodePolyline(Arrays.asList(from, to)));
		}
		return result;
	}

	private static double[] latLng(String text) {
		String[] parts = text.split(",");
		return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
	}

	/** The description of the data's place within 1 km, else the coordinates. */
	private static String address(double[] p) throws IOException {
		for (JsonNode place : data("places.json")) {
			if (meters(p[0], p[1], place.path("lat").asDouble(), place.path("lng").asDouble()) < 1000) {
				return place.path("description").asText();
			}
		}
		return String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
	}

	private static ObjectNode location(double lat, double lng) {
		return NODES.objectNode().put("lat", lat).put("lng", lng);
	}

	private static ObjectNode bounds(double minLat, double minLng, double maxLat, double maxLng) {
		ObjectNode bounds = NODES.objectNode();
		bounds.set("southwest", location(minLat, minLng));
		bounds.set("northeast", location(maxLat, maxLng));
		return bounds;
	}

	private static ObjectNode distance(long meters) {
		return NODES.objectNode().put("value", meters).put("text", String.format(Locale.US, "%.1f mi", meters / METERS_PER_MILE));
	}

	private static ObjectNode duration(long seconds) {
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
				: minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + " mins";
		return NODES.objectNode().put("value", seconds).put("text", text);
	}

	private static ObjectNode time(long epochSeconds) {
		SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("America/Denver"));
		return NODES.objectNode().put("value", epochSeconds).put("text", format.format(new Date(epochSeconds * 1000)))
				.put("time_zone", "America/Denver");
	}

	//</editor-fold>
}
