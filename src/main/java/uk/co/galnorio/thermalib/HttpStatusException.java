/*
 * Checked exception that carries an HTTP status code together with either a cause or a message.
 */
package uk.co.galnorio.thermalib;

class HttpStatusException extends Exception {
	private final int statusCode;
	HttpStatusException(int statusCode, Throwable cause) {
		super(cause);
		this.statusCode = statusCode;
	}
	HttpStatusException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}
	int getStatusCode() {
		return statusCode;
	}
}
