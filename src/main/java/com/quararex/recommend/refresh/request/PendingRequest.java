package com.quararex.recommend.refresh.request;

import android.os.Bundle;

import com.quararex.recommend.task.BaseTask;

public class PendingRequest {

	/**
	 * the sequence number of this request
	 */
	public int cookie;

	/**
	 * the underlying request object
	 */
	public BaseTask request;

	public Bundle bundle;

	public boolean allowDuplicate;

	public PendingRequest(BaseTask request, Bundle bundle) {
		super();
		this.request = request;
		this.bundle = bundle;
		// Defaults to true; when false, enqueue rejects a request whose id is already in
		// recentIds.
		this.allowDuplicate = true;
	}

}
