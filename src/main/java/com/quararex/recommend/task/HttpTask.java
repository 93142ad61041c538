/*
 * HTTP base task. prepareRequest copies every entry of the params Bundle, and of the optional
 * headers Bundle, into the RequestClient as strings, then calls the fetchResult hook. Subclasses
 * override fetchResult to GET or POST; here both it and parseContent return null. cancelTask stops
 * the AsyncTask, the RequestQueue cookie and the client.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.recommend.refresh.request.RequestClient;
import com.quararex.recommend.refresh.request.ResultListener;

import java.util.Iterator;
import java.util.Map;

public class HttpTask extends BaseTask  {
	protected String url = "";
	protected RequestClient apiRequest = null;
	protected Bundle headers = null;
	protected Bundle params = null;
	protected boolean forceRefresh = false;
	protected long cacheExpirySeconds = 60 * 60 * 24;
	protected boolean enableRetry = false;
	protected String charset = "UTF-8";
	
	public HttpTask(Context context,ResultListener callback) {
		super(context,callback);
		apiRequest = new RequestClient(context);
		// url still holds its initial value here, because setUrl can only run after construction.
		// generateId recomputes the id from the current url.
		this.taskId = url.hashCode();	
	}
	
	 public void cancelTask() {
	    super.cancelTask();
	    apiRequest.cancel();
	 }
	 public long generateId() {
		 // The same url always yields the same id, unlike BaseTask's random id.
		 taskId = Math.abs(url.hashCode());
		 return taskId;
	 }
	 public void setUrl(String url) {
		 this.url = url;
	 }
	 protected Map fetchResult(){
	    return null;
	 }
	 protected Map parseContent(String content){
		 return null;	
	 }
	 protected Map prepareRequest(Object[] params){
		 this.params = (Bundle)params[0];
		 if (this.params == null) {
			 this.params = new Bundle();
		 }
		 // Values are read with getString, so an entry stored as a non-String type is passed on as
		 // null.
		 for (Iterator localIterator = this.params.keySet().iterator(); localIterator.hasNext();) {
			 String key = (String)localIterator.next();
			 this.apiRequest.addParam(key, this.params.getString(key));
		 }
		 if (this.headers != null) {
			 for (Iterator localIterator = this.headers.keySet().iterator(); localIterator.hasNext();) {
				 String key = (String)localIterator.next();	     
				 this.apiRequest.addHeader(key, this.headers.getString(key));
			 }
		 }
		 return fetchResult();
	 }
	 
}
