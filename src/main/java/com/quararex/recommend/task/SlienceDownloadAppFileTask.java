package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.HashUtil;
import com.quararex.recommend.util.StateUtil;

import java.util.Map;

public class SlienceDownloadAppFileTask extends com.quararex.recommend.task2.DownloadTask
{

    public SlienceDownloadAppFileTask(Context context, ResultListener callback)
    {
        super(context, callback);
        taskType = TaskConst.TASKTYPE_SILENCEDOWNLOADAPKFILE;

    }
    
    
    /** Silent start: no start notification; a Wi-Fi-only download waits (status 3) while not on Wi-Fi. */
    @Override
    protected Map prepareRequest(Object[] args)
    {
        Log.d("Rmd1.0.5", "begin to start download :" + url);
        
        // Wi-Fi-only downloads are held back while not on Wi-Fi
        if(task != null && task.bWiFiDownload && !NetInfo.isWifi())
        {
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
            return null;
        }
        
        if (task != null)
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_RUNNING;
        
        fileName = HashUtil.hash(url) + ".apk";
        return apiRequest.download(context, url, savePath, fileName, resume);
    }
    /** Silent: no click stat and no progress notification. */
    @Override
    public void onUrl(String strUrl)
    {
    }
    @Override
    public void onResume(String strUrl, long nFinishedSize)
    {
        Log.d("Rmd1.0.5", "begin to download :" + strUrl);
        StateUtil.stateSlienceDownload(this.appKey, nFinishedSize);
    }
    @Override
    public void onComplete(String strDownloadPath)
    {
        super.onComplete(strDownloadPath);
        StateUtil.stateDownloadSuccess(this.appKey);
        
    }
   
    
}
