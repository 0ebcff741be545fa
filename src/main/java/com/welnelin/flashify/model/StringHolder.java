/*
 * Wraps one String in a final field set by the constructor.
 */
package com.welnelin.flashify.model;

public class StringHolder {
	
	public final String value;
	
	public StringHolder(String value) {
		this.value = value;
	}
}
