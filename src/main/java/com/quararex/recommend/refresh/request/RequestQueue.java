/*
 * Holds submitted tasks in a FIFO queue, numbers each with a cookie, and lets dispatch start up to
 * three per call. Each started task moves into a cookie-keyed map, where getRunning and cancel
 * find it. A request that disallows duplicates is refused, with result 0, while its generateId
 * value is listed in recentIds.
 */
package com.quararex.recommend.refresh.request;

import android.os.Bundle;
import android.util.Log;

import com.quararex.recommend.task.BaseTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RequestQueue {

	/**
	 * last cookie handed out to a queued request
	 */
	private Integer sequence = 1000;

	/**
	 * the requests waiting for scheduling
	 */
	private LinkedList pending = null;

	/**
	 * the started requests, keyed by cookie
	 */
	private Map running = null;

	/**
	 * the id of recent running requests, in order to prevent re-submit
	 */
	private List recentIds = null;

	private static RequestQueue instance = new RequestQueue();

	public static RequestQueue getInstance() {
		return instance;
	}

	private RequestQueue() {
		pending = new LinkedList();
		running = new HashMap();
		recentIds = new ArrayList();
	}

	/**
	 * Only forgets the task: it leaves running and its id leaves recentIds, and nothing else is
	 * called on the task.
	 */
	public void cancel(int cookie) {
		BaseTask req = (BaseTask) running.get(cookie);
		if (req == null) {
			return;
		}
		long id = req.generateId();
		recentIds.remove(Long.valueOf(id));
		running.remove(Integer.valueOf(cookie));
	}

	public BaseTask  getRunning(int cookie) {
		return (BaseTask ) running.get(cookie);
	}

	/**
	 * Increments before returning, so the first cookie is 1001.
	 */
	public synchronized Integer nextCookie() {
		sequence = sequence.intValue() + 1;
		return sequence;
	}

	/**
	 * The cookie is taken before the duplicate check, so a refused request still uses up a number;
	 * 0 signals refusal.
	 */
	public synchronized Integer enqueue(PendingRequest request) {
		if (request == null) {
			return Integer.valueOf(0);
		}
		request.cookie = nextCookie().intValue();
		long id = Math.abs(request.request.generateId());
		if (!request.allowDuplicate) {
			int k = 0;
			do {
				if (k >= recentIds.size()) {
					break;
				}
				if (id == ((Long) recentIds.get(k)).longValue()) {
					return Integer.valueOf(0);
				}
				k++;
			} while (true);
		}
		if (request.cookie == 0) {
			Log.d("SNLib", "Cookie:" + request.cookie);
		}
		pending.offer(request);
		return Integer.valueOf(request.cookie);
	}

	/**
	 * Uses the caller's cookie instead of the counter, so it can repeat a cookie already issued;
	 * it returns 0 when refused.
	 */
	public synchronized Integer enqueueWithId(int cookie,
			PendingRequest request) {
		Integer result;
		long handle = request.request.generateId();
		boolean allow;
		if (request.allowDuplicate) {
			allow = true;
		} else {
			allow = true;
			for (int i = 0; i < recentIds.size(); i++) {
				if (handle == ((Long) recentIds.get(i)).longValue()) {
					allow = false;
					break;
				}
			}
		}
		result = Integer.valueOf(0);
		if (allow) {
			request.cookie = cookie;
			pending.offer(request);
			result = Integer.valueOf(cookie);
		}
		return result;
	}

	public synchronized PendingRequest poll() {
		if (pending == null) {
			return null;
		}
		if (pending.size() == 0) {
			return null;
		}
		return (PendingRequest) pending.poll();

	}

	/**
	 * RefreshTask calls this every 200 ms, so at most three tasks start per tick. Each gets its
	 * Bundle and cookie as execute arguments, and the PendingRequest drops its task reference once
	 * running holds it.
	 */
	public void dispatch() {
		for (int j = 0; j < 3; j++) {
			PendingRequest current = poll();
			if (current == null) {
				break;
			}
			if (current != null) {
				Object args[] = new Object[2];
				args[0] = current.bundle;
				args[1] = Integer.valueOf(current.cookie);
				if (current.cookie == 0) {
					Log.d("SNLib", (new StringBuilder("Cookie:"))
							.append(sequence).toString());
				}
				current.request.execute(args);
				running.put(Integer.valueOf(current.cookie),
						current.request);
				current.request = null;
			}
		}
	}

	/**
	 * Returns the new cookie, or 0 when a request that disallows duplicates is refused.
	 */
	public static int submit(BaseTask req, Bundle bundle, boolean allowDuplicate) {
		PendingRequest request = new PendingRequest(req, bundle);
		request.allowDuplicate = allowDuplicate;
		return getInstance().enqueue(request).intValue();
	}

	public static int submitWithId(int cookie, BaseTask request,
			Bundle bundle, boolean allowDuplicate) {
		PendingRequest pr = new PendingRequest(request, bundle);
		pr.allowDuplicate = allowDuplicate;
		return getInstance().enqueueWithId(cookie, pr).intValue();
	}
}
