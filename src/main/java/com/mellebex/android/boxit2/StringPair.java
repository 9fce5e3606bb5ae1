/*
 * Mutable key/value holder of two strings with public fields.
 */
package com.mellebex.android.boxit2;

public final class StringPair {
	
	public String key;
	public String value;
	
	public StringPair(String _key, String _value) {
		key = _key;
		value = _value;
	}
}
