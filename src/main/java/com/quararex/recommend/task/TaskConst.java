package com.quararex.recommend.task;

public class TaskConst
{
    public static final int TASKTYPE_GETAPPNAMELIST = 101;          //获取商店有的应用

    public static final int TASKTYPE_GETAPPLIST = 102;              //根据指定的packagename获取应用信息

    public static final int TASKTYPE_GETAPPDETAIL = 103;            //获取应用详细信息
    
    public static final int TASKTYPE_DOWNLOADAPKFILE = 104;         //下载apk文件

    public static final int TASKTYPE_GETAPPICON = 105;              //取得该packagename的icon

    public static final int TASKTYPE_LOADAPPLIST = 106;             //从文件加载推荐应用列表信息

    public static final int TASKTYPE_GETSCNSHOTIMAGE = 107;         //获取应用的截图

    public static final int TASKTYPE_GETNOTIFYCONTENT= 108;         //获取通告

    public static final int TASKTYPE_UPLOADAPPINFO= 109;            //直接上传设备信息

    public static final int TASKTYPE_UPLOADLOG= 110;                //上传统计信息

    public static final int TASKTYPE_SAVEAPPTODB = 111;

    public static final int TASKTYPE_UPDATEAPPICON = 112;           //更新应用图标
	
    public static final int TASKTYPE_REPORTDOWNLOADINFO = 113;      //上报下载统计

    public static final int TASKTYPE_SILENCEDOWNLOADAPKFILE = 114;    //静默下载文件

    public static final int TASKTYPE_UPDATEDOWNLOADAPKFILE = 115;         //下载升级apk文件
}
