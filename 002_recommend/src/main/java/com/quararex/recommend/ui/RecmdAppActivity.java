package com.quararex.recommend.ui;

import android.app.Activity;

import com.quararex.lib.http.ICallBack;

import java.util.Map;

/**
 * Base activity that routes task callbacks. Subclasses override the no-op success and failure
 * hooks.
 */
public class RecmdAppActivity extends Activity implements ICallBack{
	public void onFailedCallBack(  Map<String, Object> mapData ) {
		return;
	}
	
	public void onSuccessCallBack( Map<String, Object> mapData ) {
		return;
	}
	
    public void doCallBack( Map<String, Object> mapData ) {
    	Integer msgType = (Integer) mapData.get("tasktype");
    	if ( msgType == null ) return;
    	Integer nError = (Integer) mapData.get("errcode");
       	// Only errcode 1 counts as success. A missing or any other code goes to the failure hook.
       	// A missing tasktype drops the callback.
       	if ( nError != null && 
       			nError.intValue() == 1 ) {
       		onSuccessCallBack( mapData );		
       	}
       	else{
       		onFailedCallBack( mapData );
       	}
    }
}
