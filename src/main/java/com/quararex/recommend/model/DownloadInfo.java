package com.quararex.recommend.model;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**********************************************************
 * 功能描述：下载信息类
 *            主要用于存放下载App信息
 * 所在项目：移动应用
 */
public class DownloadInfo implements Cloneable
{
	// 下载中
	public static final int DOWNLOAD_STATUS_RUNNING = 0;
	// 下载完成
	public static final int DOWNLOAD_STATUS_FINISHED = 1;
	// 下载失败
	public static final int DOWNLOAD_STATUS_FAILED = 2;
	//等待WIFI可用后再进行下载
	public static final int DOWNLOAD_STATUS_WAITINGWIFI = 3;
	// 下载取消
	public static final int DOWNLOAD_STATUS_CANCEL = 4;
	// 等待下载(已入队，等待调度)
	public static final int DOWNLOAD_STATUS_WAITING = 5;
	
	// 应用Key(用于唯一标识)
	public String strAppKey = "";

	// 下载Cookie
	public int nCookie;

	// 下载文件名称
	public String strFileName = "";
	// 下载文件标题
	public String strFileTitle = "";
	// App文件大小
	public long nFileSize;
	// 已下载的文件大小
	public long nFileDownloadedSize;
	// 文件下载URL
	public String strFileUrl;
	// 文件下载保存路径(全名)
	public String strLocalPath;
	// 文件下载时间
	public long nDownloadTime;	
	// 包名
	public String strPkgName = "";
	// 包版本号
	public int nPkgVersionCode = 0;
	// 下载状态
	public int nStatus = DOWNLOAD_STATUS_FAILED;
	// 是否Wifi下载
	public boolean bWiFiDownload;
	// Bitmap数据
	public Bitmap bitmap = null;
	// 调度时回调的监听器 (ResultListener)
	public WeakReference listenerRef = null;
	// 调度时续传(true)还是重新下载(false)
	public boolean resume = false;
	// 调度时以后台静默任务下载
	public boolean silent = false;

	/** Title for notifications: strFileTitle, or strFileName when the title is empty. */
	public String getTitle()
	{
		if (strFileTitle != null && strFileTitle.length() > 0)
			return strFileTitle;
		return strFileName;
	}

	/** Shallow copy (strings, bitmap and listenerRef are shared). */
	public DownloadInfo copy()
	{
		try {
			return (DownloadInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Truncating integer percent, computed in long before the division. Example: 512 of 2048 bytes
	 * gives 25. A zero size returns 0 instead of dividing by zero.
	 */
	public int getPercent() 
	{
		if (nFileSize == 0)
			return 0;
		return (int) (nFileDownloadedSize * 100 / nFileSize);
	}
}
