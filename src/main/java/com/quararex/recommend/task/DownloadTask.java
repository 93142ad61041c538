/*
 * Download task that records the reported total length and turns each progress report into a
 * publishProgress call carrying the byte count. It also works out a percentage, remembered in
 * lastUpdPercent, which onComplete sets to 100 for a non-null file.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.recommend.refresh.request.ResultListener;

public class DownloadTask extends BundleTask{
	protected long totalSize=0;
	protected int lastUpdPercent=0;
	public DownloadTask(Context context, ResultListener callback) {
		super(context, callback);
		taskType=1;
	}
	
	/**
	 * A negative length is clamped to 0, which onProgress treats as an unknown size.
	 */
	public void onLength(long len) {	
		this.totalSize=len;
		if(this.totalSize<0)
			this.totalSize=0;
	}
	public void onResume(String url, long resumePos) {	
	}
	public void onProgress(long doneSize) {
        publishProgress(new Object[] { Long.valueOf(doneSize) });		     
        // unknown total size: no percentage can be computed
        if(totalSize<=0)
        	return;
		// The product doneSize*100 is computed as a long before the cast. For example, 512 of 2048
		// bytes gives 25.
		int percent=(int)(doneSize*100/totalSize);
	    if(percent!=lastUpdPercent){
	    	lastUpdPercent=percent;
	    }
	}
	public void onComplete(String newFile) {
		if (newFile== null) {
	    	return;
	    }
	    lastUpdPercent=100;
	}
	
	public void onError(int code) {		    
	}
}
