/*
 * Fetches url with a GET in the configured charset. When the processed result has errcode 1, it
 * returns parseContent of the content string instead of the raw response map; any other code
 * returns the error map as it is.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.refresh.request.ResultListener;

import java.util.Map;

public class JsonTask extends HttpTask {
	public JsonTask(Context context, ResultListener callback) {
		super(context, callback);
	}

    protected Map fetchResult() {
    	this.apiRequest.setCharset(this.charset);
    	return this.apiRequest.get(this.url);
    }
    protected Map finishResult(Map result) {
    	result = processResult(result);
    	if (result == null)
    		return null;
    	if (((Integer)result.get("errcode")).intValue() != 1)
    		return result;
    	return parseContent((String)result.get("content"));
    }
}
