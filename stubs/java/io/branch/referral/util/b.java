// Stand-in for the Branch SDK's commerce event: the revenue of one purchase.
package io.branch.referral.util;

public class b {
	private Double revenue;

	/** Sets the revenue. */
	public void a(Double revenue) {
		this.revenue = revenue;
	}

	public Double getRevenue() {
		return revenue;
	}
}
