/*
 * Base activity that routes background task results delivered as a Map. A result without a
 * tasktype is dropped. An errcode of exactly 1 goes to onTaskSuccess, and anything else, including
 * a missing errcode, goes to onTaskError. Both hooks are empty here so that subclasses can
 * override them.
 */
package com.quararex.recommend.ui;

import android.app.Activity;

import com.quararex.recommend.refresh.request.ResultListener;

import java.util.Map;

public class RecmdAppActivity extends Activity implements ResultListener {
    /**
     * 任务成功
     * @param result 回调数据
     */
    public void onTaskSuccess(Map result) {

    }

    public void onTaskError(Map result) {

    }

    public void onResult(Map result) {
        Integer tasktype = (Integer) result.get("tasktype");
        if (tasktype == null) {
            return;
        }
        Integer code = (Integer) result.get("errcode");
        if (code != null && code == 1) {
            onTaskSuccess(result);
        } else {
            onTaskError(result);
        }
    }
}
