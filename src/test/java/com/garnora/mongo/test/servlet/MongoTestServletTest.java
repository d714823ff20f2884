/*
 * Drives the webapp end to end over real HTTP. startHost picks free ports, publishes them as
 * system properties and starts DominoHost, so the embedded MongoDB server and MongoConnection,
 * which reads mongo.host and mongo.port, agree. Every request goes through send; post and query
 * assert status 200 before the body is used. Access is steered by the properties domino.roles and
 * domino.database, which grantBothRoles resets before each test. Tests share one database, so each
 * begins with /initdb or /cleardb instead of relying on test order.
 */
package com.garnora.mongo.test.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DominoHost;

/**
 * The servlet's jobs over HTTP, as web.xml registers it in the stand-in host, with the MongoDB replacement
 */
public class MongoTestServletTest {

	private static Server server;
	private static final HttpClient client = HttpClient.newHttpClient();
	private static String baseUrl;

	@BeforeAll
	static void startHost() throws Exception {
		// These must be set before the host starts, because MongoConnection keeps its first
		// connection in a static field for the life of the JVM.
		System.setProperty("mongo.host", "localhost");
		System.setProperty("mongo.port", String.valueOf(freePort()));
		System.setProperty("http.port", String.valueOf(freePort()));
		server = DominoHost.start();
		baseUrl = "http://localhost:" + System.getProperty("http.port") + "/mongotest";
	}

	@AfterAll
	static void stopHost() throws Exception {
		server.stop();
	}

	@BeforeEach
	void grantBothRoles() {
		// System properties outlive a test, and accessNeedsTheRolesAndADatabase narrows both, so
		// they are restored here.
		System.setProperty("domino.roles", "[MongoDBRead],[MongoDBWrite]");
		System.clearProperty("domino.database");
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS choose an unused port; the socket closes on return so the host can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sends the command with the parameters (name, value, ...) in the query string of a GET or the form of a POST
	 */
	private static HttpResponse<String> send(String method, String command, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// params alternate name and value, so an odd count throws at the last name; only values
		// are URL-encoded, e.g. ("type", "Gas station") becomes type=Gas+station.
		for (int i=0; i<params.length; i+=2) {
			form.append(i==0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i+1], StandardCharsets.UTF_8));
		}
		boolean isGet = "GET".equals(method);
		// A GET carries the form after '?' with no body, other methods send it as the body; with
		// no params a GET URL ends in a bare '?'.
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + command + (isGet ? "?" + form : "")))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, isGet ? BodyPublishers.noBody() : BodyPublishers.ofString(form.toString()))
				.build();
		return client.send(request, BodyHandlers.ofString());
	}

	private static void post(String command, String... params) throws Exception {
		HttpResponse<String> resp = send("POST", command, params);
		// The body is the assertion message, so a failing status shows the servlet's error text.
		assertEquals(200, resp.statusCode(), resp.body());
	}

	private static JSONObject query(String method, String... params) throws Exception {
		HttpResponse<String> resp = send(method, "/queryplaces", params);
		assertEquals(200, resp.statusCode(), resp.body());
		return new JSONObject(resp.body());
	}

	private static List<String> names(JSONObject result) {
		List<String> names = new ArrayList<>();
		// Keeps the order of the items array, which the sort checks depend on.
		for (Object item : result.getJSONArray("items")) {
			names.add(((JSONObject) item).getString("name"));
		}
		return names;
	}

	@Test
	void queryPlacesFiltersSortsAndPages() throws Exception {
		post("/initdb");
		// The page holds 3 names while numRows is 7, so numRows counts all matches, not the page.
		JSONObject page = query("GET", "type", "Restaurant", "sort", "name", "start", "1", "count", "3");
		assertEquals(7, page.getInt("numRows"));
		assertEquals(List.of("Kap", "Poseidon", "Pubjab"), names(page));
		// A leading minus on the sort field gives descending order.
		assertEquals(List.of("Vapiano", "Trompeter von Saeckigen"), names(query("GET", "type", "Restaurant", "sort", "-name", "count", "2")));
		// A count that isn't a number fails to parse and yields 500.
		assertEquals(500, send("GET", "/queryplaces", "count", "many").statusCode());
	}

	@Test
	void geoSearchFindsThePlacesWithinReachNearestFirst() throws Exception {
		post("/initdb");
		// No sort is given, so NearMemoryBackend orders the 6 matches nearest first, using flat
		// distance in degrees against distance 1.
		JSONObject nearby = query("POST", "longitude", "8.3923696", "latitude", "49.0099353", "distance", "1");
		assertEquals(6, nearby.getInt("numRows"));
		assertEquals(List.of("Rewe", "Lidl", "Pubjab", "Vapiano", "Rewe", "Trompeter von Saeckigen"), names(nearby));
		assertEquals(List.of("Pubjab", "Vapiano", "Trompeter von Saeckigen"),
				names(query("POST", "longitude", "8.3923696", "latitude", "49.0099353", "distance", "1", "type", "Restaurant")));
	}

	@Test
	void addPlacesInsertsNewPlacesAndReplacesThoseWithAnId() throws Exception {
		post("/cleardb");
		post("/addplaces", "data", "{\"places\":[{\"name\":\"Cafe Bleu\",\"type\":\"Cafe\",\"point\":[8.4, 49.01]}]}");
		JSONObject added = query("GET", "type", "Cafe").getJSONArray("items").getJSONObject(0);
		// Sending the stored document back with its _id replaces it rather than adding another, so
		// numRows stays 1.
		post("/addplaces", "data", new JSONObject().put("places", new JSONArray().put(added.put("name", "Cafe Rouge"))).toString());
		JSONObject result = query("GET");
		assertEquals(1, result.getInt("numRows"));
		assertEquals(List.of("Cafe Rouge"), names(result));
	}

	@Test
	void deletePlacesRemovesTheGivenIdsOnlyWithTheDeleteFlag() throws Exception {
		post("/initdb");
		JSONArray ids = new JSONArray();
		for (Object item : query("GET", "type", "Gas station").getJSONArray("items")) {
			ids.put(((JSONObject) item).get("_id"));
		}
		String data = new JSONObject().put("ids", ids).toString();
		HttpResponse<String> noFlag = send("POST", "/deleteplaces", "data", data);
		// Without delete=true the command answers 500 with this text and removes nothing, as the
		// count of 23 confirms.
		assertEquals(500, noFlag.statusCode());
		assertEquals("No delete flag found", noFlag.body());
		assertEquals(23, query("GET").getInt("numRows"));

		post("/deleteplaces", "delete", "true", "data", data);
		assertEquals(0, query("GET", "type", "Gas station").getInt("numRows"));
		// 23 demo places minus 4 gas stations leaves 19.
		assertEquals(19, query("GET").getInt("numRows"));
	}

	@Test
	void initDbLeavesTheDemoPlaces() throws Exception {
		post("/initdb");
		// A second initdb still leaves 23, so it doesn't add duplicates.
		post("/initdb");
		assertEquals(23, query("GET").getInt("numRows"));
	}

	@Test
	void clearDbLeavesNoPlaces() throws Exception {
		post("/initdb");
		post("/cleardb");
		assertEquals(0, query("GET").getInt("numRows"));
	}

	@Test
	void accessNeedsTheRolesAndADatabase() throws Exception {
		post("/initdb");
		post("/addplaces", "data", "{\"places\":[{\"name\":\"Extra\"}]}");
		Object someId = query("GET", "count", "1").getJSONArray("items").getJSONObject(0).get("_id");
		System.setProperty("domino.roles", "[MongoDBWrite]");
		assertEquals(403, send("GET", "/queryplaces").statusCode());

		System.setProperty("domino.roles", "[MongoDBRead]");
		String data = "{\"places\":[{\"name\":\"Other\"}],\"ids\":[" + someId + "]}";
		for (String command : new String[] {"/addplaces", "/deleteplaces", "/initdb", "/cleardb"}) {
			// With only the read role every write command gets 403, so the 23 demo places plus
			// Extra remain 24.
			assertEquals(403, send("POST", command, "delete", "true", "data", data).statusCode(), command);
		}
		assertEquals(24, query("GET").getInt("numRows"));
		// An unknown command gives 500 for both methods, not 404.
		assertEquals(500, send("GET", "/unknown").statusCode());
		assertEquals(500, send("POST", "/unknown").statusCode());

		// An empty value makes ContextInfo return no database, which gives 403 even with both
		// roles.
		System.setProperty("domino.database", "");
		assertEquals(403, send("GET", "/queryplaces").statusCode());
		assertEquals(403, send("POST", "/queryplaces").statusCode());
	}
}
