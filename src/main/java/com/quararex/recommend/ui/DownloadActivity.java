/*
 * Download manager screen that lists the data-layer RecommendManager's shared download list. The
 * user can pause, resume, restart, install, delete or move a task to wifi-only downloading, either
 * by tapping a row or through its long-press menu. Most actions only change a task's nStatus or
 * flags and then send message 0 to a DownloadRefreshHandler. A DownloadPollTask is posted two
 * seconds after creation and removed in onDestroy. A static instance points at the live screen for
 * other classes, and background results reach onTaskSuccess or onTaskError through the base
 * class's onResult.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.recommend.NotificationHelper;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.refresh.request.ResultListener;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.data.AppDatabase;
import com.quararex.recommend.data.RecommendManager;
import com.quararex.recommend.listview.DownloadListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.stats.StatReporter;
import com.quararex.recommend.helper.DownloadLauncher;
import com.quararex.recommend.helper.PrefsUtil;
import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.util.Map;

public class DownloadActivity extends RecmdAppActivity implements OnItemClickListener, ResultListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older screen being destroyed does not clear a newer one.
     */
    private static DownloadActivity instance = null;

    /**
     * @return the instance
     */
    public static DownloadActivity getInstance() {
        // Can be null when no screen has been created or the last one was destroyed; callers must
        // check.
        return instance;
    }

    /**
     * Stays null when the layout has no download_list view, in which case onCreate returns early
     * and the adapter stays null as well.
     */
    private ListView listView = null;

    /**
     * Built over the shared download list in onCreate and read by the menu and tap handlers to map
     * rows to tasks.
     */
    DownloadListAdapter adapter = null;

    /**
     * Receives message 0 after status changes and also runs the poll task on the main thread.
     */
    Handler handler = new DownloadRefreshHandler(this);

    /**
     * Posted with a 2000 ms delay in onCreate and removed from the handler's queue in onDestroy.
     */
    private Runnable refreshRunnable = new DownloadPollTask(this);

    /**
     * @param show 显示列表
     */
    private void showList(boolean show) {
        // Both containers are looked up by resource name on every call. If either one is missing,
        // nothing changes; otherwise exactly one of the two is visible.
        LinearLayout layout_listview = (LinearLayout) findViewById(MiscUtil
                .getIdResIDByName(this, "layout_listview"));
        LinearLayout layout_norecord = (LinearLayout) findViewById(MiscUtil
                .getIdResIDByName(this, "layout_norecord"));
        if (layout_listview == null || layout_norecord == null) {
            return;
        }
        if (show) {
            layout_listview.setVisibility(View.VISIBLE);
            layout_norecord.setVisibility(View.GONE);
        } else {
            layout_listview.setVisibility(View.GONE);
            layout_norecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets other classes trigger the same message-0 refresh that the actions here send.
     * sendEmptyMessage only queues the message, so the call need not come from the main thread.
     */
    public void postRefresh() {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_download_list"));
        // Set before the list lookup, so getInstance returns this screen even when the layout has
        // no list.
        instance = this;
        // Writes the current wifi-only preference back and sets the icon. This runs before the
        // list check, so the icon is correct even if onCreate returns early.
        updateWifiStatus(PrefsUtil.isWifiDownloadOnly());
        listView = (ListView) findViewById(MiscUtil.getIdResIDByName(this, "download_list"));
        // Without a list view, the screen shows the empty layout and skips the adapter, the
        // listeners, the poll task and the stat.
        if (listView == null) {
            showList(false);
            return;
        }
        // A null or empty list still gets an adapter and selects the empty layout below.
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        adapter = new DownloadListAdapter(this);
        adapter.setDownloadList(downloadList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        // A long press on a row then calls onCreateContextMenu with an AdapterContextMenuInfo for
        // that row.
        registerForContextMenu(listView);
        if (downloadList == null || downloadList.getSize() == 0) {
            showList(false);
        } else {
            showList(true);
        }

        // The back button and the wifi icon are optional in the layout; each listener is attached
        // only if its view exists.
        Button cancelBt = (Button) this.findViewById(MiscUtil.getIdResIDByName(this, "back"));
        if (cancelBt != null) {
            DownloadFinishClickListener cancelBtOnClickListener = new DownloadFinishClickListener(
                    this);
            cancelBt.setOnClickListener(cancelBtOnClickListener);
        }
        ImageView image_wifi_status = (ImageView) findViewById(MiscUtil.getIdResIDByName(this,
                "image_wifi_status"));
        if (image_wifi_status != null) {
            // A click on the icon is expected to reach toggleWifiDownload through this listener.
            image_wifi_status.setOnClickListener(new WifiDownloadClickListener(this));
        }
        // The first poll runs 2000 ms after creation.
        handler.postDelayed(refreshRunnable, 2000);
        StatReporter.recordStat("into_downloadActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending poll so it does not run for a screen that is gone.
        handler.removeCallbacks(refreshRunnable);
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Builds the long-press menu from the task's status, using ids that onContextItemSelected
     * dispatches on. Id 2 is offered both as pause for a running task and as cancel for a waiting
     * one. "WIFI下载" (8) is added only when the phone is off wifi. A status matching no branch adds
     * no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info = null;

        // A menuInfo that is not an AdapterContextMenuInfo stops here with no items.
        try {
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        DownloadInfo task = (DownloadInfo) listView.getAdapter().getItem(info.position);
        if (task == null) {
            return;
        }
        // Every branch that adds any items also adds delete (4).
        if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
            menu.add(0, 2, 0, "暂停下载");
            menu.add(0, 4, 0, "删除该软件");
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED
                || task.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) {
            menu.add(0, 3, 0, "继续下载");
            if (!NetInfo.isWifi()) {
                menu.add(0, 8, 0, "WIFI下载");
            }
            menu.add(0, 5, 0, "重新下载");
            menu.add(0, 4, 0, "删除该软件");
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
            // 下载完成
            menu.add(0, 6, 0, "安装软件");
            menu.add(0, 4, 0, "删除该软件");
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) {
            menu.add(0, 2, 0, "取消下载");
            if (!NetInfo.isWifi()) {
                menu.add(0, 8, 0, "WIFI下载");
            }
            menu.add(0, 4, 0, "删除该软件");
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
            menu.add(0, 7, 0, "立即下载");
            menu.add(0, 4, 0, "删除该软件");
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. It returns false only when no task is found
     * for the row id, and true otherwise, even for an id matched by no case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        DownloadInfo task = adapter.getTask((int) info.id);
        if (task == null) {
            return false;
        }
        switch (item.getItemId()) {
            case 2: // pause
                pauseTask(task);
                break;
            case 3: // resume
                resumeTask(task);
                break;
            case 4:// delete
                deleteTask(task);
                break;
            // Clears the downloaded byte count and starts with autoResume false, whereas resume
            // keeps the count and passes true.
            case 5:// retry
                StatReporter.sendStatus("download_from_manager");
                task.nFileDownloadedSize = 0;
                startDownload(task, false);
                break;
            case 6:// install
                // A finished task with no local path is left alone.
                if (task.strLocalPath != null) {
                    MiscUtil.installApk(this, this, task.strLocalPath);
                }
                break;
            case 7:// start
                resumeTask(task);
                break;
            case 8:// put into wifi download
                // Only a task not in status 0 is moved to status 3 with bWiFiDownload set, and the
                // notification shows the change.
                if (task != null && task.nStatus != DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
                    task.bWiFiDownload = true;
                    task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI;
                    NotificationHelper.getInstance().showStatusChange(task);
                }
                break;
        }
        return true;
    }

    /**
     * 开始一个下载
     * @param task 下载对象
     * @param autoResume 自动恢复
     */
    private void startDownload(DownloadInfo task, boolean autoResume) {
        // Off wifi with wifi-only on, this only shows a confirmation and leaves the task as it is.
        // Status 3 gets just the confirm listener; other statuses also get a "WIFI下载" button wired
        // to the resume listener.
        if (!NetInfo.isWifi() && PrefsUtil.isWifiDownloadOnly()) {
            // In both dialogs confirmListener is the positive choice. okListener is attached only
            // as the neutral button in the second dialog.
            DownloadConfirmDialogListener confirmListener = new DownloadConfirmDialogListener(this, task);
            DownloadResumeDialogListener okListener = new DownloadResumeDialogListener(this, task);
            if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
                DialogHelper helper = new DialogHelper(this);
                // A task already waiting for wifi gets no second wifi choice, only confirm.
                helper.showDialog("提示", "当前网络不是WIFI，确定要下载吗?", confirmListener,
                        null, null);
                return;
            } else {
                DialogHelper helper = new DialogHelper(this);
                helper.setNeutralText("WIFI下载");
                helper.showDialog("提示", "当前网络不是WIFI，确定要下载吗?",
                        confirmListener, null, okListener);
                return;
            }
        } else {
            // On wifi, or with wifi-only off, the task is only re-marked as waiting with its
            // resume flag, and message 0 asks for a refresh. No download call is made here.
            task.resume = autoResume;
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_WAITING;
            handler.sendEmptyMessage(0);
            return;
        }
    }

    /**
     * 恢复一个暂停的任务
     * @param task 任务
     */
    private void resumeTask(DownloadInfo task) {
        // Records the manager-download stat, then passes autoResume true, which startDownload
        // stores in task.resume.
        StatReporter.sendStatus("download_from_manager");
        startDownload(task, true);
    }

    /**
     * 暂停一个下载任务
     * @param task 任务
     */
    private void pauseTask(DownloadInfo task) {
        if (task == null) {
            return;
        }
        // Only a waiting task is re-marked here, as cancelled. Other statuses are not changed
        // before cancelDownload is called.
        if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITING) {
            task.nStatus = DownloadInfo.DOWNLOAD_STATUS_CANCEL;
        }
        DownloadLauncher.cancelDownload(task);
        // Sends the refresh after the cancel call, whatever the status was.
        handler.sendEmptyMessage(0);
    }

    /**
     * 通过key值删除任务
     * @param key 任务key
     */
    public void removeTaskByKey(String key) {
        // If the lookup returns null, deleteTask does nothing.
        deleteTask(RecommendManager.getInstance().getDownloadInfo(key));
    }

    /**
     * 删除任务
     * @param task 下载对象
     */
    public void deleteTask(DownloadInfo task) {
        if (task == null) {
            return;
        }
        // The task is stopped through pauseTask before its file is deleted.
        pauseTask(task);
        File f = task.strLocalPath == null ? null : new File(task.strLocalPath);
        try {
            // File.delete reports most failures by returning false; only a thrown exception falls
            // back to deleteOnExit. A task without a path has no file to remove.
            if (f != null) f.delete();
        } catch (Exception e) {
            try {
                f.deleteOnExit();
            } catch (Exception ignored) {
            }
        }
        // The task is removed by app key from the shared in-memory list and, when a database is
        // open, from storage.
        DownloadInfoList downloadList = RecommendManager.getInstance().downloadList;
        downloadList.deleteDownloadInfo(task.strAppKey);
        AppDatabase database = RecommendManager.getInstance().getDatabase();
        if (database != null) {
            database.deleteDownloadByKey(task.strAppKey);
        }

        // When the app is known, its install status is updated from the application context and
        // reported through the top-level RecommendManager, which is a different class from the
        // data-layer one above.
        AppInfo appInfo = RecommendManager.getInstance().getAppInfo(task.strAppKey);
        if (appInfo != null) {
            Context appContext = getApplicationContext();
            appInfo.setInstallStatus(appContext);
            com.quararex.recommend.RecommendManager.reportInstallStatus(appInfo);
        }
        // Each task's own notification is identified by its nCookie.
        NotificationHelper.getInstance().cancelNotification(task.nCookie);
        // Switches to the empty layout once the adapter has no rows left.
        if (adapter.getCount() == 0) {
            showList(false);
        }
        // The overall download notification is cancelled only when nothing is running or pending.
        if (downloadList.getRunningSize() == 0
                && downloadList.countPending() == 0) {
            NotificationHelper.getInstance().cancelDownloadNotification();
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * 任务异常回调
     * @param result 回调结果
     */
    @Override
    public void onTaskError(Map result) {
        // Acts only on tasktype 104 with an errcode other than 110. The task named by appkey is
        // marked failed, and a refresh is sent whenever appkey is present, even if no task
        // matches.
        if (((Integer) result.get("tasktype")).intValue() == 104) {
            if (((Integer) result.get("errcode")).intValue() != 110) {
                String appKey = (String) result.get("appkey");
                if (appKey != null) {
                    DownloadInfo task = RecommendManager.getInstance().downloadList
                            .getDownloadInfo(appKey);
                    if (task != null) {
                        task.nStatus = DownloadInfo.DOWNLOAD_STATUS_FAILED;
                    }
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * 任务成功回调
     * @param result 结果数据
     */
    @Override
    public void onTaskSuccess(Map result) {
        // For tasktype 104, a non-blank path is passed to the installer with the extra false
        // argument. A missing or whitespace-only path is ignored.
        if (((Integer) result.get("tasktype")).intValue() == 104) {
            String path = (String) result.get("path");
            if (path != null && !path.trim().equalsIgnoreCase("")) {
                MiscUtil.installApk(this, this, path, false);
            }
        }
    }

    /**
     * A tap does what the row's status suggests: running pauses, failed or cancelled resumes,
     * finished installs, and waiting-for-wifi resumes. Waiting tasks and any other status are
     * ignored.
     */
    public void onItemClick(AdapterView adaptor, View view, int position, long rid) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Drops positions past the last row, for example position 5 when the adapter has 5 rows.
        if (position > adapter.getCount() - 1) {
            return;
        }
        DownloadInfo task = adapter.getTask(position);
        if (task == null) {
            return;
        }
        if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_RUNNING) {
            pauseTask(task);
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FAILED
                || task.nStatus == DownloadInfo.DOWNLOAD_STATUS_CANCEL) {
            resumeTask(task);
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_FINISHED) {
            MiscUtil.installApk(this, this, task.strLocalPath);
        } else if (task.nStatus == DownloadInfo.DOWNLOAD_STATUS_WAITINGWIFI) {
            // Off wifi, the task's wifi-only flag is cleared before resuming; on wifi it is kept.
            if (!NetInfo.isWifi()) {
                task.bWiFiDownload = false;
            }
            resumeTask(task);
        }
    }

    /**
     * Stores the flag as 1 or 0 under b_wifi_download in recommend_settings_prefs, then switches
     * the icon between sdw_wifi_on and sdw_wifi_off. If the icon view is missing, the method
     * returns before saving. A null manager context skips only the save.
     */
    private void updateWifiStatus(boolean enabled) {
        ImageView image_wifi_status = (ImageView) findViewById(MiscUtil.getIdResIDByName(getApplicationContext(),
                "image_wifi_status"));
        if (image_wifi_status == null) {
            return;
        }
        Context appContext = RecommendManager.getInstance().appContext;
        if (appContext != null) {
            PrefUtil.put(appContext,
                    "recommend_settings_prefs",
                    "b_wifi_download", enabled ? 1 : 0);
        }
        if (!enabled) {
            image_wifi_status.setImageResource(MiscUtil.getDrawableResIDByName(
                    getApplicationContext(), "sdw_wifi_off"));
        } else {
            image_wifi_status.setImageResource(MiscUtil.getDrawableResIDByName(
                    getApplicationContext(), "sdw_wifi_on"));
        }

    }

    /**
     * 切换仅WIFI下载设置
     */
    public void toggleWifiDownload() {
        // The toast is chosen from the value read before the write, so it describes the new
        // setting.
        boolean old = PrefsUtil.isWifiDownloadOnly();
        updateWifiStatus(!old);

        if (old) {
            DialogHelper.showToast(getApplicationContext(), "所有网络环境下均下载");
        } else {
            DialogHelper.showToast(getApplicationContext(), "仅使用WiFi的时候下载");
        }

        // Re-read after updateWifiStatus. If the icon view was missing, nothing was saved and this
        // can still be the old value.
        boolean enabled = PrefsUtil.isWifiDownloadOnly();
        // 当前无下载任务
        if (RecommendManager.getInstance().downloadList.getRunningSize() == 0) {
            return;
        }

        // Only switching wifi-only on while off wifi with a running download offers the dialog.
        // Switching it off shows nothing more.
        if (enabled) {
            if (!NetInfo.isWifi()) {
                ResumeAllDialogListener resumeAll = new ResumeAllDialogListener(this);
                DialogHelper helper = new DialogHelper(this);
                helper.showSimpleDialog("提示", "正在下载的任务是否需要设置为WIFI下载？", resumeAll);
            }
            return;
        }
    }
}
