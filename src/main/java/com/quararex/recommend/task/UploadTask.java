/*
 * POSTs the bytes set by setFileData to url. When the response errcode is 1, it returns
 * parseContent of the content; otherwise it returns the processed response map carrying errcode
 * and errmsg.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.refresh.request.ResultListener;

import java.util.Map;

public class UploadTask  extends HttpTask{
	protected byte[] fileData;
	public UploadTask(Context context, ResultListener callback) {
		super(context, callback);
	}
	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}
	protected Map fetchResult() {
    	return this.apiRequest.post(this.url, this.fileData);
    }
	protected Map finishResult(Map result) {
    	Map localResult=processResult(result);
		if (((Integer)result.get("errcode")).intValue() != 1)
		  return localResult;
		return parseContent((String)result.get("content"));
    }
}
