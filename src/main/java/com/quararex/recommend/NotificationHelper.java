/*
 * Drives the status-bar notifications for the download queue. One shared Notification is posted
 * under the fixed id 19809 and created lazily by initNotification. Depending on the download list
 * held by com.quararex.recommend.data.RecommendManager, it is either refilled as a custom
 * RemoteViews progress view for one task, or rebuilt with Notification.Builder as a summary naming
 * the first task and the count of pending ones. Finished downloads get their own install
 * notification under task.nCookie, and the shared one is cancelled once nothing is pending or
 * running.
 */
package com.quararex.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.DownloadActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {
	
	protected NotificationManager notificationManager = null;
	protected Map notifications = new HashMap();
	protected PendingIntent pendingIntent = null;
	protected Notification notification = null;
	protected Context context = null;
	
	/**
	 * Built eagerly when the class loads, so context is whatever appContext held at that moment;
	 * nothing here sets it later, and a null there makes every show method return at once.
	 */
	private static NotificationHelper instance = new NotificationHelper();
	
	public static NotificationHelper getInstance() {
		return instance;
	}
	
	private NotificationHelper() {
		context = com.quararex.recommend.data.RecommendManager.getInstance().appContext;
		if (context == null)
			return;
		notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * The int id is boxed as the map key; nothing happens when no NotificationManager was
	 * obtained.
	 */
	public void cancelNotification(int id) {
		if (notificationManager != null) {
			notificationManager.cancel( id);
			notifications.remove(id);
		}
	}
	
	/**
	 * Only clears the shared id 19809; install notifications posted under task ids stay.
	 */
	public void cancelDownloadNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(19809);
		}
	}
	
	/**
	 * Inflates a fresh RemoteViews on each call, so a status without a branch below, such as
	 * waiting, leaves the hint text at the layout default. View ids are resolved by name through
	 * MiscUtil and the bar runs 0 to 100 against getPercent. An empty tickerText keeps the
	 * previous ticker. Callers must run initNotification first, since notification is
	 * dereferenced.
	 */
	private void updateNotificationView(DownloadInfo task, String tickerText) {
		if (context == null || task == null)
			return;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), MiscUtil.getLayoutResIDByName(context, "sdw_recommend_notification"));
		notification.contentView = contentView;
		// update title and percent
		String title = task.getTitle();
		int percent = task.getPercent();
		notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_text"), percent + "%");
		notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_title"), title);
		notification.contentView.setProgressBar(MiscUtil.getIdResIDByName(context, "rc_progress_bar"), 100, percent, false);
		notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_text"), percent + "%");
		// update state
		if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) {
			notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_hint_text"), "下载失败");
		} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) {
			notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_hint_text"), "已被手工暂停");
		} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
			notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_hint_text"), "等待WIFI下载");
		} else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
			notification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_hint_text"), "");
		}
		
		if (!StringUtil.isEmpty(tickerText)) {
			notification.tickerText = tickerText;
		}
		
	}
	
	/**
	 * Appends a status suffix to the first task's title (running adds none). It then rebuilds the
	 * shared notification from itself with recoverBuilder and replaces the field with the built
	 * copy, setting the pending count as text and the activity intent.
	 */
	private void updateOtherTasksText(DownloadInfo firstTask, int pendingTasks) {
		if (context == null || firstTask == null)
			return;
		
		String title = firstTask.getTitle();
		if (firstTask.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) {
			title += " 开始下载"; 
		} else if (firstTask.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) {
			title += " 已被手工取消";
		} else if (firstTask.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
			title += " 等待WIFI下载";
		} else if (firstTask.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED) {
			title += " 下载失败";
		}
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText("其他" + (pendingTasks) + "个任务等待下载中，点击查看").setContentIntent(pendingIntent).build();
	}
	
	/**
	 * With auto-cancel, a tap dismisses it. Request code 19809 with FLAG_UPDATE_CURRENT makes
	 * repeated setup update the same PendingIntent, and recent Android targets require a
	 * mutability flag such as FLAG_IMMUTABLE.
	 */
	private void initNotification() {
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), MiscUtil.getLayoutResIDByName(context, "sdw_recommend_notification"));
		notification.contentView = contentView;
		
		Intent notificationIntent = new Intent(context, DownloadActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 19809, 
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		notification.contentIntent = pendingIntent;
	}
	
	/**
	 * A wifi-waiting task returns after initialization but before posting. With no task running,
	 * it shows the single-task view for this task with a start ticker; otherwise it summarizes
	 * list.first() with list.countPending().
	 */
	public void showNotification(DownloadInfo task) {
		if (context == null)
			return;
		
		if (this.notification == null) 
			initNotification();
		
		if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI)
			return;
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		if (list.getRunningSize() == 0) {
			updateNotificationView(task, "开始下载"+task.getTitle());
		} else {
			updateOtherTasksText(list.first(), list.countPending());	
		}
		
		notificationManager.notify(19809, notification);
	}
	/**
	 * The title is used only in the summary branch; with nothing pending, the view is filled from
	 * list.first() instead.
	 */
	public void showStartDownload(String title) {
		if (context == null)
			return;
		
		if (this.notification == null) 
			initNotification();
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		int pendingTasks = list.countPending();
		if (pendingTasks > 0) {
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title+"开始下载").setContentText("其他" + (pendingTasks) + "个任务等待下载中，点击查看").setContentIntent(pendingIntent).build();
		} else {
			DownloadInfo task = list.first();
			updateNotificationView(task, "开始下载"+task.getTitle());
		}
		
		notificationManager.notify(19809, notification);
	}
	
	/**
	 * With pending tasks, the title is the task title, a running label and the percent, e.g. 42%.
	 * With none pending, the view is filled from list.first() rather than from task.
	 */
	public void showProgress(DownloadInfo task) {
		if (task == null || context == null)
			return;
		
		if (this.notification == null) 
			initNotification();
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		int pendingTasks = list.countPending();
		if (pendingTasks > 0) {
			int percent = task.getPercent();
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(task.getTitle()+"正在下载 " + percent + "%").setContentText("其他" + (pendingTasks) + "个任务等待下载中，点击查看").setContentIntent(pendingIntent).build();
		} else {
			updateNotificationView(list.first(), "");	// percentage changed , no need to refresh ticker text
		}
		
		notificationManager.notify(19809, notification);
	}
	
	public void showStatusChange(DownloadInfo task) {
		if (task == null || context == null)
			return;
		
		if (this.notification == null) 
			initNotification();
		
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		int pendingTasks = list.countPending();
		if (pendingTasks == 0) {
			updateNotificationView(task, "");
		} else {
			// A wifi-waiting task is taken off the pending count: if countPending() is 1 it drops
			// to 0 and the single-task view is posted right away; if it is 3 it drops to 2 and the
			// summary shows 2.
			if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
				pendingTasks--;
				if (pendingTasks == 0) {
					updateNotificationView(task, "");
					notificationManager.notify(19809, notification);
					return;
				}
			}
			updateOtherTasksText(task, pendingTasks);
		}
		
		notificationManager.notify( 19809, notification);
	}
	
	public void showInstallNotification(DownloadInfo task) {
		if (task == null || context == null)
			return;
		
		// A separate notification with sound, posted under task.nCookie, so each finished apk keeps its
		// own entry. Tapping it opens the saved file as a package archive.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Uri uri = Uri.fromFile(new File(task.strLocalPath)); 
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
			
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, install, PendingIntent.FLAG_IMMUTABLE);
		// With an empty title the builder step is skipped, and the bare notification is posted
		// carrying only icon, sound default and auto-cancel, with no tap intent.
		if (!StringUtil.isEmpty(task.getTitle()))
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(task.getTitle()).setContentText("下载完成，点击安装").setContentIntent(contentIntent).build();
		
		notificationManager.notify( task.nCookie, notification);
		
		// The shared progress notification is cleared only when the list has neither pending nor
		// running tasks.
		DownloadInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().downloadList;
		if (list.countPending() == 0 && list.getRunningSize() == 0) {
			cancelDownloadNotification();
		} else {
			Log.d("Rmd1.0.6h", "not to cancel notify");
		}
	}
}
