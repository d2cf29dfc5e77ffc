/*
 * Wraps the library's RequestParams so callers can add text, JSON-serialized objects and files
 * without touching the library type. Only classes in this package can unwrap it, through
 * getRequestParams, which returns the live object rather than a snapshot.
 */
package com.bellatro.bnote.net.request;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class JTHttpRequestParams {
	public final static String APPLICATION_JSON = "application/json";
	public final static String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private RequestParams params;
	private Gson gson;

	public JTHttpRequestParams() {
		super();
		params = new RequestParams();
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Serializes json with a lazily created Gson and stores the text as an ordinary string value
	 * under key. Null is rejected up front with NullPointerException.
	 */
	public <T> void putJsonData(String key, T json) {
		if (json == null) {
			throw new NullPointerException("json is not null");
		}
		createGson();
		String jsonData = gson.toJson(json);
		params.put(key, jsonData);
	}

	private void createGson() {
		if (gson == null) {
			gson = new Gson();
		}
	}

	public void put(String key, File file) {
		put(key, file, null);
	}

	/**
	 * If the file cannot be found, the exception is only printed here and the caller gets no
	 * signal.
	 */
	public void put(String key, File file, String contentType) {
		try {
			params.put(key, file, contentType);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void remove(String key) {
		params.remove(key);
	}

	public boolean has(String key) {
		return params.has(key);
	}

	@Override
	public String toString() {
		return params.toString();
	}

	protected RequestParams getRequestParams() {
		return params;
	}

}
