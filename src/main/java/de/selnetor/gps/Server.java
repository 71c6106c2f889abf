package de.selnetor.gps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

//*******************************************************************************
//
//  Programm:    Server
//  Description: The app's server settings, read only here: the system properties
//               gps.server (the fleet server) and gps.geocoder (the reverse geocoder).
//               Also the POST and the reply checks that the server tasks share.
//*******************************************************************************
public final class Server {

	private Server() {}

	// Link of a page on the fleet server, the page's path given as "/mobile_app/..."
	public static String link(String page) {
		return System.getProperty("gps.server", "https://gps.tracker.example") + page;
	}

	// Link of the reverse geocoder
	public static String geocoder() {
		return System.getProperty("gps.geocoder", "https://maps.googleapis.com/maps/api/geocode/json");
	}

	//*******************************************************************************
	// String post
	//
	// Description:
	//
	// Posts the names and values, URL-encoded, to the page and returns the first line
	// of the reply; "problem" when the server cannot be reached.
	//*******************************************************************************
	static String post(String page, String... namesAndValues) {
		try {
			String data = "";
			for (int i = 0; i < namesAndValues.length; i += 2) {
				data += (i == 0 ? "" : "&") + URLEncoder.encode(namesAndValues[i], "UTF-8") + "="
						+ URLEncoder.encode(namesAndValues[i + 1], "UTF-8");
			}
			URLConnection conn = new URL(link(page)).openConnection();
			conn.setDoOutput(true); //enabling output so the POST data can be sent
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = reader.readLine(); //reading first line only
			reader.close();
			return line == null ? "" : line;
		} catch (Exception e) {
			e.printStackTrace();
			return "problem";
		}
	}

	// "problem" and "notMatched", bare or quoted, go to the delegate's responseProblem
	static boolean isProblem(String result) {
		switch (result) {
			case "problem":
			case "\"problem\"":
			case "notMatched":
			case "\"notMatched\"":
				return true;
			default:
				return false;
		}
	}

	// The reply as a JSON array; an empty, null or unreadable reply gives null
	static JSONArray array(String result) {
		if (result.equals("") || result.equals("null")) {
			return null;
		}
		try {
			return new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
