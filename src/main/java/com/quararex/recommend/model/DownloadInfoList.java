/*
 * Holds DownloadInfo entries keyed by strAppKey and answers queue questions about them: how many
 * are in each status and which entry should run next. addDownloadInfo puts a new key at index 0
 * and replaces an entry with the same key at its current position, so the end of the list holds
 * the oldest entries; first() depends on this order by scanning from the end. Only addDownloadInfo
 * and deleteDownloadInfo are synchronized. Lookups compare strings ignoring case and without
 * trimming.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

/**********************************************************
 * 功能描述：下载信息列表类
 *            主要用于存放下载App的信息
 * 所在项目：移动应用
 */
public class DownloadInfoList 
{
   public int getSize()
   {
           return listDownloadInfo.size();
   }

   /**
    * Counts entries whose status is DOWNLOAD_STATUS_FAILED (2).
    */
   public int getFailedSize()
   {
       int nFailedNum = 0;
       for (int i = 0; i < listDownloadInfo.size(); i++) 
       {
               DownloadInfo dInfo = listDownloadInfo.get(i);
               if (dInfo != null && dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) 
               {
            	   nFailedNum++;
               }
       } 
       return nFailedNum;
   }
   
   /**
    * Counts entries waiting for WiFi, DOWNLOAD_STATUS_WAITINGWIFI (3).
    */
   public int getWiFiDownloadSize()
   {
       int nWiFiDownload = 0;
       for (int i = 0; i < listDownloadInfo.size(); i++) 
       {
               DownloadInfo dInfo = listDownloadInfo.get(i);
               if (dInfo != null && dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) 
               {
            	   nWiFiDownload++;
               }
       } 
       return nWiFiDownload;
   }
   
   /**
    * Counts entries currently in DOWNLOAD_STATUS_RUNNING (0).
    */
   public int getRunningSize()
   {
       int nRunning = 0;
       for (int i = 0; i < listDownloadInfo.size(); i++) 
       {
               DownloadInfo dInfo = listDownloadInfo.get(i);
               if (dInfo != null && dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) 
               {
            	   nRunning++;
               }
       } 
       return nRunning;
   }   
   
   /** Entries waiting to run: queued (5) or waiting for WiFi (3). */
   public int countPending()
   {
       int n = 0;
       for (int i = 0; i < listDownloadInfo.size(); i++)
       {
               DownloadInfo dInfo = listDownloadInfo.get(i);
               if (dInfo != null && (dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING
                       || dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI))
                   n++;
       }
       return n;
   }

   /** Head of the download queue: the running entry, else the oldest one waiting to run (5); null when neither. */
   public DownloadInfo first()
   {
       DownloadInfo next = null;
       // Walks from oldest to newest: a running entry is returned as soon as it is met, otherwise
       // the first WAITING entry met, which is the oldest, is kept. For [waiting new, running,
       // waiting old] the running entry is returned; for [waiting new, failed, waiting old] the
       // old waiting one is.
       for (int i = listDownloadInfo.size() - 1; i >= 0; i--)
       {
               DownloadInfo dInfo = listDownloadInfo.get(i);
               if (dInfo != null && dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING)
                   return dInfo;
               if (next == null && dInfo != null && dInfo.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING)
                   next = dInfo;
       }
       return next;
   }

   public void clear()
   {
           listDownloadInfo.clear();
   }

   public DownloadInfo getAt(int i)
   {
           return listDownloadInfo.get(i);
   }
    
	public DownloadInfoList()
	{
		listDownloadInfo=new ArrayList<DownloadInfo>();
	}
	
	public DownloadInfo getDownloadInfo(String strAppKey) 
	{
		// A null key gives null at once instead of being compared.
		if(strAppKey == null)
			return null;
		for(int i = 0; i < listDownloadInfo.size(); i++)
		{
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if(dInfo != null && dInfo.strAppKey.equalsIgnoreCase(strAppKey))
			{
				return dInfo;
			}
		}
		return null;
	}
	public DownloadInfo getDownloadInfoByUrl(String strUrl) 
	{
		if(strUrl == null)
			return null;
		for(int i = 0; i < listDownloadInfo.size(); i++)
		{
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if(dInfo != null && dInfo.strFileUrl.equalsIgnoreCase(strUrl))
			{
				return dInfo;
			}
		}
		return null;
	}	
	public DownloadInfo getDownloadInfoByPath(String strPath) 
	{
		if(strPath == null)
			return null;
		for(int i = 0; i < listDownloadInfo.size(); i++)
		{
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if(dInfo != null && dInfo.strLocalPath.equalsIgnoreCase(strPath))
			{
				return dInfo;
			}
		}
		return null;
	}
	
	public DownloadInfo getDownloadInfoByPkgName(String strPkgName)
	{
		if(strPkgName == null)
			return null;
		for(int i = 0; i < listDownloadInfo.size(); i++)
		{
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if(dInfo != null && dInfo.strPkgName.equalsIgnoreCase(strPkgName))
			{
				return dInfo;
			}
		}
		return null;		
	}
	
	public synchronized void  addDownloadInfo(DownloadInfo data) 
	{
		if(data == null)
			return;
		
		// Whether the key already exists decides between inserting and replacing.
		DownloadInfo dInfo = getDownloadInfo(data.strAppKey);
		if(dInfo == null)
		{
			// New keys go to the front, keeping the oldest entries at the end as first() expects.
			listDownloadInfo.add(0, data);
			
		}	
		else 
		{ 
			// The new object takes the old one's position; the old object leaves the list, so
			// anyone still holding it no longer sees list updates.
			listDownloadInfo.set(listDownloadInfo.indexOf(dInfo), data);
		}
	}

	public synchronized void deleteDownloadInfo(String strAppKey) 
	{
		// A null key leaves the list unchanged.
		if(strAppKey == null)
			return;
		for(int i = 0; i < listDownloadInfo.size(); i++)
		{
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if(dInfo != null && dInfo.strAppKey.equalsIgnoreCase(strAppKey))
			{
				listDownloadInfo.remove(i);
			}
		}
	}
	
	/**
	 * Returns the backing list itself, not a copy, so changes made through it change this list.
	 */
	public  ArrayList<DownloadInfo> getListArrayData() 
	{
		return (ArrayList<DownloadInfo>) (listDownloadInfo);
	}
	
	/**
	 * Assigned in the constructor, so it is non-null for the other methods.
	 */
	private List<DownloadInfo> listDownloadInfo = null;
}
