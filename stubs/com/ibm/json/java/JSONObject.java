/*
 * Stand-in for IBM's JSON4J JSONObject, with only the members the back end calls.
 * It hands on to json-simple 1.1.1, whose parser reads integers as Long.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends org.json.simple.JSONObject {

	public static JSONObject parse(String text) throws IOException {
		JSONObject object = new JSONObject();
		try {
			object.putAll((Map) new JSONParser().parse(text));
		} catch (ParseException e) {
			throw new IOException("not JSON: " + e, e);
		}
		return object;
	}

	public String serialize() {
		return toJSONString();
	}
}
