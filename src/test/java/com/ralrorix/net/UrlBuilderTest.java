/*
 * Checks that UrlBuilder writes the query in insertion order, leaves out null values and
 * form-encodes the rest, and that an encrypted query no longer shows the plain pairs.
 */
package com.ralrorix.net;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class UrlBuilderTest {

	@Test
	public void queryKeepsOrderAndDropsNulls() {
		UrlBuilder builder = new UrlBuilder("http://ads.example/q");
		assertEquals("http://ads.example/q", builder.toString());
		builder.getParams().put("b", "2 3");
		builder.getParams().put("a", null);
		builder.getParams().put("c", "x&y");
		// a with a null value is dropped, b precedes c as inserted, the space becomes + and &
		// becomes %26.
		assertEquals("http://ads.example/q?b=2+3&c=x%26y", builder.toString());
	}

	@Test
	public void encryptedQueryIsUrlSafeAndNotPlain() {
		UrlBuilder builder = new UrlBuilder("http://ads.example/q");
		builder.getParams().put("a", "1");
		builder.setEncrypted(true);
		String query = builder.buildQuery();
		assertNotEquals("a=1", query);
		// Only letters, digits, _ and - are allowed, at least 40 of them, so the query needs no
		// escaping.
		assertTrue(query, query.matches("[A-Za-z0-9_-]{40,}"));
	}
}
