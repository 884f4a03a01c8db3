/*
 * Unchecked exception that holds only a message, so callers need not declare it.
 */
package eu.chainfire.libsuperuser;

public class ShellException extends RuntimeException {
	public ShellException(final String message) {
		super(message);
	}
}
