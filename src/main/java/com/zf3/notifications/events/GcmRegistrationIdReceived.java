package com.zf3.notifications.events;

/**
 * Posted on the game bus when GCM has given this device a registration id.
 */
public class GcmRegistrationIdReceived {

	public final String registrationId;

	public GcmRegistrationIdReceived(String registrationId) {
		this.registrationId = registrationId;
	}
}
