package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

/**
 * Two static string helpers: joining a collection, and reading a stream fully into a string.
 */
public class StringJoinerUtil {

	/**
	 * Joins the items' toString() with the separator between them, e.g. [a, b, c] and "," give
	 * "a,b,c". An empty collection gives "".
	 */
	public static String joiner(Collection<?> items, String separator) {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			// The separator goes before every item except the first, detected by the builder's
			// length. An item whose toString is empty leaves the length at 0, so for example ["",
			// "b"] with "," gives "b", not ",b".
			if (result.length() > 0) {
				result.append(separator);
			}
			result.append(item);
		}
		return result.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8, keeping line breaks, and closes it.
	 */
	public static String inputStreamToString(InputStream input) throws IOException {
		StringBuilder result = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		try {
			// Reading fixed 4096-character chunks instead of lines keeps the original line breaks
			// unchanged.
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				result.append(buffer, 0, read);
			}
		} finally {
			// Closing the reader also closes the wrapped input stream, which is why callers need
			// not close it themselves.
			reader.close();
		}
		return result.toString();
	}
}
