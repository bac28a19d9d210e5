/*
 * Case-insensitive substring search that lowercases both strings and returns -1 when absent.
 */
package com.mitabex.util;

public class StringUtil {
	public int indexOfIgnoreCase(String str, String find) {
		return str.toLowerCase().indexOf(find.toLowerCase());
	}
}
