// Stand-in for the Facebook SDK's FacebookRequestError: what the Graph stand-in answers for a path it does not know.
package com.facebook;

public final class FacebookRequestError {
	private final String message;

	public FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + message;
	}
}
