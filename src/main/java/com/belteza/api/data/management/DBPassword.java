package com.belteza.api.data.management;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns a user name or password into the form sent to a point server in a query (URL safe Base64)
 * and back.
 */
public class DBPassword {

	/**
	 * @param text The text to convert.
	 * @param encode True to encode plain text, false to decode an encoded text.
	 */
	public static String processPassword(String text, boolean encode) {
		if (encode) {
			// URL safe, with no padding, so it needs no escaping in a query: "ab" gives "YWI".
			return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		}
		// The URL decoder also takes the unpadded form produced above.
		return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
	}

}
