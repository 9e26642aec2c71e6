package lanlator.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringUtils {
	private static StringUtils singleton;
	
	public static synchronized StringUtils getInstance() { if(singleton == null) { singleton = new StringUtils(); } return singleton; }
	
	protected StringUtils() {}
	
	/**
	 * Replaces every literal occurrence of search. With repeat, it replaces again until the text no
	 * longer changes, so "a///b" with "//" and "/" gives "a/b", and "/" with "/" ends at once.
	 */
	public String replaceAll(String text, String search, String replacement, boolean repeat) {
		String result = text.replace(search, replacement);
		while (repeat && !result.equals(text)) {
			text = result;
			result = text.replace(search, replacement);
		}
		
		return result;
	}
	
	/**
	 * Two lowercase hex digits a byte, as md5sum prints a digest.
	 */
	public String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the stream to its end as UTF-8; the caller closes it.
	 */
	public String readInputStream(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}
}
