/*
 * Callback that receives a single request result as an untyped Map.
 */
package com.quararex.recommend.refresh.request;

import java.util.Map;

public interface ResultListener {
	public void onResult(Map result);
}
