// Stand-in for the Branch SDK's error class: the message of a failed Branch call.
package io.branch.referral;

public class f {
	private final String message;

	public f(String message) {
		this.message = message;
	}

	/** The error message. */
	public String a() {
		return message;
	}
}
