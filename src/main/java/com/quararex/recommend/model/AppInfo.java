package com.quararex.recommend.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.quararex.recommend.RecommendManager;

/**********************************************************
 * 功能描述：App信息类
 *            包含App的详细信息
 * 所在项目：移动应用
 */
public final class AppInfo implements Comparable<AppInfo>,Cloneable
{
	//安装状态：已经下载完成，但未更新或安装
    public final static int INSTALL_STATUS_UPDATEDOWNLOADED=0;
	//安装状态：已经下载完成
    public final static int INSTALL_STATUS_DOWNLOADED=1;
    //安装状态：未更新
    public final static int INSTALL_STATUS_UNUPDATE=2;
   //安装状态：未安装
    public final static int INSTALL_STATUS_UNINSTALL=3;
   //安装状态：已安装
    public final static int INSTALL_STATUS_INSTALLED=4;

	//应用程序ID
    public String appId;
	//isBrief=true，精简信息；否则，为详细信息
    public boolean isBrief=true;
	//标记应用自上次更新后，是否新增应用(true表示是)
    public boolean isNew=false;
	//App排序编号
    public int sortNo;
	//App名称（APP_NAME）
    public String name;
	//App描述信息
    public String desc;
	//作者
    public String author;
    //App package名称（相同的App，包名相同）
    public String pkgName;
    //App package Version Code（版本号，值为整数）
    public int pkgVersionCode;
    //App package Version Name（版本名称）
    public String pkgVersionName;
    //App Screen Shot Image Url
    public String screenShotUrl;
	//ICON图片URL
    public String iconUrl;
    //ITEM图片
    public Bitmap iconBitmap;
	//App包下载路径
    public String downloadUrl;
	//创建时间 (ms since the epoch; 0 when unknown)
    public long createTime;
	//App包大小
    public String pkgSize;
    //下载量
    public int downloadNum=0;
	//安装状态
    public int installStatus=INSTALL_STATUS_UNINSTALL;
	//语言
    public String language;
	//是否显示在列表中 (r_appinfo.isshowinlist)
    public boolean isShowInList = false;
	
    /**
     * Overwrites installStatus from the device state for pkgName and pkgVersionCode. Call this
     * before sorting, since compareTo reads installStatus.
     */
    public void setInstallStatus(Context context)
    {
    	installStatus = RecommendManager.getInstallState(context, pkgName, pkgVersionCode);
    }
    
    /**
     * Sorts by installStatus first, so lower status values come ahead of installed apps. Ties fall
     * back to sortNo ascending. Example: status 1 with sortNo 9 sorts before status 4 with sortNo
     * 0.
     */
    public int compareTo(AppInfo another) //order by installStatus, then sortNo
    {
		if (installStatus == another.installStatus)
	        return sortNo - another.sortNo;
		return installStatus - another.installStatus;
	}

	/**
	 * Shallow copy: the strings and iconBitmap are shared with the original. The null return
	 * cannot be reached, because this class implements Cloneable.
	 */
	public AppInfo clone() 
	{
		AppInfo obj = null;
		try 
		{
			obj = (AppInfo) super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			return null;
		}  
		return obj;
	}	
}
