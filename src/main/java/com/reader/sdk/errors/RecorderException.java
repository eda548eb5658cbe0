package com.reader.sdk.errors;

/**
 * Thrown when the AudioRecord cannot be brought to its initialized state.
 */
public class RecorderException extends Exception {
	public RecorderException(String message) {
		super(message);
	}
}
