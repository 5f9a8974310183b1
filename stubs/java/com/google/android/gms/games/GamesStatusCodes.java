// Stand-in for Play Games' GamesStatusCodes: the codes the stand-in answers.
package com.google.android.gms.games;

public class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
