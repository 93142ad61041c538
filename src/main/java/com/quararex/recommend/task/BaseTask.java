/*
 * Base AsyncTask whose background step, runTask, checks the params (an optional Bundle and an
 * optional Integer cookie) and calls the prepareRequest hook. It then passes the returned map
 * through finishResult, which adds tasktype, errcode and errmsg entries. onPostExecute hands a
 * non-null result to the listener, which is held only through a WeakReference, and then cancels
 * the cookie in RequestQueue. Here prepareRequest returns null, so a task that does not override
 * it delivers nothing.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.recommend.refresh.request.RequestClient;
import com.quararex.recommend.refresh.request.RequestQueue;
import com.quararex.recommend.refresh.request.ResultListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BaseTask extends AsyncTask {
	protected Context context;
	protected long taskId;	
	protected int cookie = 1000;
	protected int taskType = -1;
	
	/**
	 * Because the reference is weak, a listener with no other strong reference can be collected;
	 * getCallback then returns null and the result is dropped.
	 */
	protected WeakReference callbackRef =null;
	
	public BaseTask(Context context,ResultListener callback) {
		this.context = context;
		callbackRef=new WeakReference(callback);
	}
	public ResultListener getCallback(){
		if(callbackRef!=null&&callbackRef.get()!=null){
			return (ResultListener)callbackRef.get();
		}
		return null;
	}
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	public void cancelTask() {
        cancel(true);
        RequestQueue.getInstance().cancel(cookie);
    }
	
	/**
	 * Each call replaces taskId with a fresh random value. HttpTask overrides this with an id
	 * derived from the url.
	 */
	public long generateId() {
        Random rand = new Random();
        taskId = Math.abs(rand.nextLong());
        return taskId;
    }
	
	
	/**
	 * Exactly two params are required. The first must be null or a Bundle; the second is not
	 * type-checked here.
	 */
	protected boolean validateParams(Object[] params) {
        if (params.length != 2) {
            return false;
        }
        if ((params[0] != null) && (!Bundle.class.isInstance(params[0]))) {
            return false;
        }
        return true;
    }

    /**
     * An invalid call returns a map with errcode 102 without going through finishResult, so that
     * map has no tasktype. A second param that is not an Integer leaves cookie at 1000.
     */
    protected Map runTask(Object... params) {
        Map result = null;
        if (!validateParams(params)) {
            result = new HashMap();
            this.putError(102, result);
            return result;
        }
        if ((params[1] != null) && (Integer.class.isInstance(params[1])))
            cookie = ((Integer)params[1]).intValue();
        result = prepareRequest(params);
        return finishResult(result);
    }

    protected Map prepareRequest(Object[] params){
        return null;
    }
    protected String getErrorMessage(){
    	return null;
    }
    /**
     * A missing errcode is treated as 200. For example, {errcode:1} keeps code 1 and gets its
     * message, and {} becomes errcode 200. Both branches call putError with err, so every non-null
     * result leaves with errcode and errmsg set.
     */
    protected Map processResult(Map result) {
        if (result == null) {
            return null;
        }
        result.put("tasktype", taskType);
        Integer err=(Integer)result.get("errcode");
        if(err==null){
        	err=200;
        }
        if (err != 1){
        	this.putError(err, result);
        }else{
        	this.putError(1, result);
        	
        }
        return result;
    }

    protected Map finishResult(Map result) {
        return processResult(result);
    }

    protected void putError(int errcode, Map result) {
        if (result == null) {
            return;
        }
        result.put("errcode", errcode);
        // When RequestClient has no text for the code, the subclass message is used instead. The
        // base getErrorMessage returns null, so errmsg can end up null.
        String errmsg=RequestClient.describeError(errcode);
        if(errmsg==null||errmsg.equals("")){
        	errmsg=getErrorMessage();
        }
        result.put("errmsg", errmsg);
    }


    protected Object doInBackground(Object[] params) {
        return runTask(params);
    }
    
    /**
     * The cookie is cancelled in RequestQueue after delivery, whether or not a listener received
     * the result.
     */
    protected void onPostExecute(Object result) {
        if ((getCallback() != null)&& (result != null)) {
            getCallback().onResult((Map)result);
        }
        RequestQueue.getInstance().cancel(cookie);
    }

}
