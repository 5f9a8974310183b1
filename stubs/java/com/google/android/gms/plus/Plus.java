// Stand-in for Google+'s Plus entry point: its People API answers from the in-memory PlayServer.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
	public static final Api API = new Api();
	public static final People PeopleApi = new People();

	private Plus() {
	}

	/** The stand-in has no Plus option to set. */
	public static final class PlusOptions {
		private PlusOptions() {
		}

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}
}
