// Stand-in for the ironSource SDK's IronSourceLogger: only the tags its log lines carry.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
	public enum IronSourceTag {
		API, CALLBACK
	}
}
