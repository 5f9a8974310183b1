/*
 * On process start, after ZApplication's own setup, passes the application to Branch.c.
 */
package com.zaldelix.thieves;

import com.zf.ZApplication;

import io.branch.referral.Branch;

public class ThievesApplication extends ZApplication {
	@Override
	public void onCreate() {
		super.onCreate();
    	Branch.c(this);
	}
}
