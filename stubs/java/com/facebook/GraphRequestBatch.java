// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests in order.
package com.facebook;

public final class GraphRequestBatch {
	private final GraphRequest[] requests;

	public GraphRequestBatch(GraphRequest... requests) {
		this.requests = requests;
	}

	public void executeAsync() {
		for (GraphRequest request : requests) {
			request.executeAsync();
		}
	}
}
