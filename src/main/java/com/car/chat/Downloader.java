/*
 * Performs an HTTP GET on the calling thread and waits for the answer, reads the whole body as
 * UTF-8 and parses it as one JSON array. Any I/O or parse failure returns null, and the finally
 * block disconnects whenever a connection was opened.
 */
package com.car.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GETs a url whose answer is a JSON array. Null when the request or the parsing fails.
 */
public class Downloader {

	public static JSONArray download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			// Lines are concatenated without their line breaks, so a body of "[1," and "2]" on two
			// lines is parsed as "[1,2]".
			while ((line = reader.readLine()) != null)
				body.append(line);
			reader.close();
			return new JSONArray(body.toString());
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
