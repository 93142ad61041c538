package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.StateUtil;

public class SlienceDownloadAppFileTask extends DownloadAppFileTask
{

    public SlienceDownloadAppFileTask(Context context, ICallBack callback)
    {
        super(context, callback);
        nTaskType = TaskConst.TASKTYPE_SILENCEDOWNLOADAPKFILE;

    }
    
    
    @Override
    public boolean OnStartTask(String strUrl, String strSavePath)
    {
        Log.d("Rmd1.0.5", "begin to start download :" + strUrl);
        
        DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
        
        if (listDownload == null)
            return true;
        
        DownloadInfo downloadInfo=null;
        
        downloadInfo = listDownload.getDownloadInfoByUrl(strUrl);
        
        if (downloadInfo == null)
        {
            return true;
        }
        
        // Wi-Fi-only downloads are held back while not on Wi-Fi
        if(downloadInfo.bWiFiDownload && !NetInfo.isWifi())
        {
            downloadInfo.nStatus = 3;
            return false;
        }
        
        downloadInfo.nStatus = 0;
        
        return true;
    }
    @Override
    public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath)
    {
        Log.d("Rmd1.0.5", "begin to download :" + strUrl);
        StateUtil.stateSlienceDownload(this.strAppId, nFinishedSize);
    }
    @Override
    public void OnFinishedTask(String strDownloadPath)
    {
        super.OnFinishedTask(strDownloadPath);
        StateUtil.stateDownloadSuccess(this.strAppId);
        
    }
   
    
}
