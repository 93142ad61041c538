/*
 * Runnable that, each time it runs, sends RecommendService's handler a message carrying its task
 * type and context, then reposts itself, so it repeats every delayMillis until its callbacks are
 * removed.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Message;

public class PeriodicTask implements Runnable {
    protected Context context;
    protected long delayMillis;
    protected int taskType;

    public PeriodicTask(Context context, int taskType, long delayMillis) {
        this.context = context;
        this.taskType = taskType;
        this.delayMillis = delayMillis;
    }

    public void run() {
        Message message = new Message();
        message.what = taskType;
        message.obj = context;
        RecommendService.handler.sendMessage(message);
        RecommendService.handler.postDelayed(this, delayMillis);
    }

}
