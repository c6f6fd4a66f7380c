/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.tortador;

/**
 * A sync or paper list failure whose message is shown to the user as it is, such as a server's
 * refusal or a check code that does not match.
 */
public class SyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}
}
