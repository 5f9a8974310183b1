package com.zf.socialgamingnetwork;

/**
 * One achievement as the engine sees it; progress is the unlocked fraction or the incremental steps done.
 */
public class ZAchievement {
	private final String name;
	private final boolean unlocked;
	private final float progress;

	public ZAchievement(String name, boolean unlocked, float progress) {
		this.name = name;
		this.unlocked = unlocked;
		this.progress = progress;
	}

	public String getName() {
		return name;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public float getProgress() {
		return progress;
	}
}
