package com.ixvotix.core;

/**
 * The advertising id's event on the ad bus.
 */
public class AdvertisingId {

	/**
	 * Posted on the ad bus when ZAdContext learns the advertising id.
	 */
	public static class Updated {
		public final String id;

		public Updated(String id) {
			this.id = id;
		}
	}
}
