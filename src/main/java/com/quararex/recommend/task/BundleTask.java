/*
 * Downloads the file at url into savePath through RequestClient.download, naming it after the last
 * path segment of the url. runTask repeats BaseTask's param checks but sends failures through
 * finishResult, and it copies the Bundle's strings into a new RequestClient as request params.
 * finishResult accepts errcode 1 or 110 only when the map also carries a path; otherwise it
 * records an error code. The DownloadListener callbacks do nothing here, and DownloadTask
 * overrides some of them.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.refresh.request.DownloadListener;
import com.quararex.recommend.refresh.request.RequestClient;
import com.quararex.recommend.refresh.request.ResultListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BundleTask extends JsonTask implements DownloadListener {
	protected String fileName = "";
	protected String savePath = "";
	protected Boolean resume = true;
	public BundleTask(Context context, ResultListener callback) {
		super(context, callback);
		taskType=1;

	}
	public void setSavePath(String path) {
		this.savePath = path;
	}
	public void setResume(boolean resume) {
		this.resume = resume;
	}
	protected Map prepareRequest(Object[] params) {
		int fsPos = url.lastIndexOf('/');
		if ((fsPos != -1)) {
			fileName = url.substring(fsPos + 1);
		}else{
			int bwPos=url.lastIndexOf('\\');
			if ((bwPos != -1)) {
				fileName = url.substring(bwPos + 1);
			}
		}
		return this.apiRequest.download(this.context, this.url, savePath, fileName, resume);
    }
	protected Map runTask(Object... params) {
        if (params.length != 2) {
        	Map result=new HashMap();
        	result.put("errcode",102);
        	return finishResult(result);
        }
        if ((params[0] != null) && (!Bundle.class.isInstance(params[0]))) {
        	Map result=new HashMap();
        	result.put("errcode",102);
        	return finishResult(result);
        }
        if ((params[1] != null) && (Integer.class.isInstance(params[1])))
            cookie = ((Integer)params[1]).intValue();
    	// This replaces the client built in the HttpTask constructor, so that this task is
    	// registered as the download listener.
    	this.apiRequest = new RequestClient(this.context);
    	this.apiRequest.setListener(this);
    	this.params = (Bundle)params[0];
    	if (this.params == null) {
    		this.params = new Bundle();
    	}
    	for (Iterator localIterator = this.params.keySet().iterator(); localIterator.hasNext();) {
    		String key = (String)localIterator.next();
    		apiRequest.addParam(key, this.params.getString(key));
    	}
        return finishResult(prepareRequest(params));
    }
	/**
	 * For example, errcode 110 with path "/sd/app.apk" gets tasktype and errmsg and keeps its
	 * path. Errcode 1 without a path becomes 201, a missing errcode becomes 200, and any other
	 * code is kept and given its message. Only the accepted path sets tasktype.
	 */
	protected Map finishResult(Map result) {
		if (result == null) {
			return null;
		}
		Integer errcode=(Integer)result.get("errcode");
		if(errcode==null){
			putError(200,result);
			return result;
		}
		switch (errcode.intValue()) {
		case 1:		
		case 110:
			break;
		default:
			putError((Integer)(result.get("errcode")),result);
			return result;
		}				
		String path=(String)(result.get("path"));
		if(path==null){
			putError(201,result);		
			return result;
		}
		result.put("tasktype", taskType);
		putError((Integer)(result.get("errcode")),result);
		result.put("path", path);	
		return result;
	}
	public void onUrl(String newUrl) {
	}
	public void onLength(long len) {
	}
	public void onResume(String url, long resumePos) {
	}
	public void onProgress(long doneSize) {
	}
	public void onRangeStart(long pos,String path) {
	}
	public void onComplete(String newFile) {
	}
	public void onError(int code) {		    
	}
	protected Object doInBackground(Object[] params) {
        return runTask(params);
    }

}
