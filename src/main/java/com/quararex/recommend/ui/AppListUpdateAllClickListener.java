/*
 * One object serves as both the button's listener and the confirm dialog's listener. A button
 * click reads the shared app list and shows either a notice or a confirm dialog wired back to this
 * object, and the dialog click starts the bulk update.
 */
package com.quararex.recommend.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;

import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.model.AppInfoList;

/**
 * Updates every listed app that has a newer version, after the user confirms.
 */
class AppListUpdateAllClickListener implements OnClickListener, DialogInterface.OnClickListener {
    final AppListActivity activity;

    AppListUpdateAllClickListener(AppListActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // getAppInfoList sorts the shared list in place before returning it, and returns null only
        // when its field is null.
        AppInfoList list = com.quararex.recommend.data.RecommendManager.getInstance().getAppInfoList();
        if (list == null || list.getUpdateableAppNum() == 0) {
            new DialogHelper(activity).showSimpleDialog("提示", "没有可更新的应用", null);
        } else {
            // Passing this routes the dialog's button to onClick(DialogInterface, int) below.
            new DialogHelper(activity).showDialog("提示", "确定要更新所有的应用？", this, null, null);
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        RecommendManager.getInstance().updateAllApp(activity);
    }
}
