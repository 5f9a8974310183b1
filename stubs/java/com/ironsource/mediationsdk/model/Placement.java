// Stand-in for the ironSource SDK's Placement: the named place a rewarded video is shown from.
package com.ironsource.mediationsdk.model;

public class Placement {
	private final String name;

	public Placement(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
