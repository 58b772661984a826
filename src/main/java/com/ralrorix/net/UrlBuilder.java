/*
 * Builds a URL string from a base URL and an insertion-ordered map of query parameters. The
 * parameters are form-encoded as UTF-8 and, when the encrypted flag is set, the whole encoded
 * query goes through Crypto.encrypt before being appended after a question mark.
 */
package com.ralrorix.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ralrorix.crypto.Crypto;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlBuilder {
	private Map params;
	private String baseUrl;
	private Map extras;
	private int index;

	private boolean encrypted;
	
	public UrlBuilder(String url) {
		this.baseUrl = url;
		this.index = 0;
		params = new LinkedHashMap();
		extras = new LinkedHashMap();
	}

	public Map getExtras() {
		return extras;
	}

	public Map getParams() {
		return params;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public int getIndex() {
		return index;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String buildQuery() {
		String query = "";
		if (!params.isEmpty()) {
			List paramList = new ArrayList();
			for (String name : (Set<String>) params.keySet()) {
				Object value = params.get(name);
				// Null values are dropped, so {a=1, b=null} yields just "a=1"; other values are
				// turned into text with toString.
				if (value != null) {
					paramList.add(new BasicNameValuePair(name, value.toString()));
				}
			}
			query = URLEncodedUtils.format(paramList, "utf-8");
			if (encrypted) {
				query = Crypto.encrypt(query);
			}
		}
		return query;
	}

	@Override
	public String toString() {
		String query = buildQuery();
		// An empty query leaves the base URL bare, with no trailing question mark.
		return query.equals("") ? baseUrl : baseUrl + "?" + query;
	}
}
