/*
 * Holds HTTP header name/value pairs in a HashMap, so names are case-sensitive, a repeated put
 * keeps only the last value, get returns null for an absent name, and iteration order is
 * unspecified.
 */
package com.nornenex.bookshelf.local;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpHeaders {

	private Map<String, String> headers;

	public HttpHeaders() {
		headers = new HashMap<String, String>();
	}

	public Set<Map.Entry<String, String>> entries() {
		return headers.entrySet();
	}

	public void put(String key, String value) {
		headers.put(key, value);
	}

	public boolean contains(String key) {
		return headers.containsKey(key);
	}

	public String get(String key) {
		return headers.get(key);
	}

	public Collection<String> keys() {
		return headers.keySet();
	}

	public Collection<String> values() {
		return headers.values();
	}

	/**
	 * Dumps a title line, then one "name: value" line per header.
	 */
	@Override
	public String toString() {
		String collectionDump = "";
		collectionDump += "HttpHeadersCollection...\n";

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			collectionDump += entry.getKey() + ": " + entry.getValue() + "\n";
		}

		return collectionDump;
	}
}
