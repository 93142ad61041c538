/*
 * Keeps an in-memory list of AppInfo records keyed by appId, with newly added apps placed at the
 * front. addAppInfo looks a record up by appId through getAppInfo and either inserts the new
 * object or copies its fields onto the stored one through updateAppInfo, so references already
 * held to the stored record stay valid. Lookups and deletions scan the list linearly, comparing
 * the trimmed stored id or package name with the argument and ignoring case. getListArrayData
 * returns the backing list itself.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

/**********************************************************
 * 功能描述：App分组信息列表类
 *            包含App的详细信息
 * 所在项目：移动应用
 */
public class AppInfoList 
{
    
    public int getSize()
    {
            return listAppInfo.size();
    }
    public void clear()
    {
            listAppInfo.clear();
    }
    public AppInfo getAt(int i)
    {
            return listAppInfo.get(i);
    }
    
	public AppInfoList()
	{
		listAppInfo=new ArrayList<AppInfo>();
	}
	
	/**
	 * Copies the fields of appInfo onto the stored record with the same appId and keeps that
	 * stored object in the list; if no record has that appId, nothing changes.
	 */
	public void updateAppInfo(AppInfo appInfo) 
	{
		if(appInfo == null)
			return;

		AppInfo dInfo = getAppInfo(appInfo.appId);
		if(dInfo == null)
			return;
		
		dInfo.appId =appInfo.appId;  
		dInfo.isBrief = appInfo.isBrief;
		dInfo.isNew =appInfo.isNew;
		dInfo.sortNo =appInfo.sortNo;
		dInfo.name =appInfo.name;
		dInfo.desc =appInfo.desc;
		dInfo.author =appInfo.author;
		dInfo.pkgName =appInfo.pkgName;
		dInfo.pkgVersionCode =appInfo.pkgVersionCode;
		dInfo.iconUrl =appInfo.iconUrl;
		dInfo.iconBitmap =appInfo.iconBitmap;
		dInfo.downloadUrl =appInfo.downloadUrl;
		dInfo.createTime =appInfo.createTime;
		dInfo.downloadNum =appInfo.downloadNum;
		dInfo.installStatus =appInfo.installStatus;
		dInfo.language =appInfo.language;
		dInfo.pkgSize =appInfo.pkgSize;
		dInfo.pkgVersionName =appInfo.pkgVersionName;
		dInfo.screenShotUrl =appInfo.screenShotUrl;
	}
	
	public AppInfo getAppInfo(String strAppId) 
	{
		for (int i = 0; i < listAppInfo.size(); i++) 
		{
			AppInfo dInfo = listAppInfo.get(i);
			// Only the stored id is trimmed and the argument is used as given, ignoring case, so a
			// stored " A1 " matches "a1" but not "a1 ".
			if (dInfo != null && dInfo.appId.trim().equalsIgnoreCase(strAppId)) 
			{
				return dInfo;
			}
		}
		return null;
	}
	public AppInfo getAppInfoByPkgName(String strPkgName)
	{
		for (int i = 0; i < listAppInfo.size(); i++) 
		{
			AppInfo dInfo = listAppInfo.get(i);
			if (dInfo != null && dInfo.pkgName.trim().equalsIgnoreCase(strPkgName)) 
			{
				return dInfo;
			}
		}
		return null;		
	}
	
	/**
	 * Counts entries in status INSTALL_STATUS_UNUPDATE (2), skipping null entries.
	 */
	public int getUpdateableAppNum()
	{
		int nUpdateNum = 0;
		for (int i = 0; i < listAppInfo.size(); i++) 
		{
			AppInfo dInfo = listAppInfo.get(i);
			if (dInfo != null && dInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) 
			{
				nUpdateNum++;
			}
		}
		return nUpdateNum;
	}
	
	public void addAppInfo(AppInfo data) 
	{
		if (data == null) 
		{
			return;
		}
		
		AppInfo dInfo = getAppInfo(data.appId);
		if (dInfo == null)
		{
			// Inserting at index 0 puts the most recently added new app first in the list.
			listAppInfo.add(0, data);
		}	
		else 
		{ 
			// An app already present is updated in place rather than added a second time.
			updateAppInfo(data);
		}
	}

	public void deleteAppInfoById(String strAppId) 
	{
		for (int i = 0; i < listAppInfo.size(); i++) 
		{
			AppInfo dInfo = listAppInfo.get(i);
			if (dInfo != null && dInfo.appId.trim().equalsIgnoreCase(strAppId)) 
			{
				listAppInfo.remove(i);
			}
		}
	}

	public void deleteAppInfoByPkgName(String strAppPkgName) 
	{
		for (int i = 0; i < listAppInfo.size(); i++) 
		{
			AppInfo dInfo = listAppInfo.get(i);
			
			if (dInfo != null && dInfo.pkgName.trim().equalsIgnoreCase(strAppPkgName)) 
			{
				listAppInfo.remove(i);
				// After remove(i) the next element moves into slot i, so stepping back makes the
				// loop check it too.
				i--;
			}
		}
	}	
	public ArrayList<AppInfo> getListArrayData() 
	{
		return (ArrayList<AppInfo>)(listAppInfo);
	}
	
	/**
	 * Assigned in the constructor, so it is non-null for the other methods.
	 */
	private List<AppInfo> listAppInfo = null;
}
