/*
 * Forwards a loaded bitmap to a Handler as a message with what 0, so ImageHandler sets it on the
 * view on the handler's looper thread; a null bitmap or view sends nothing.
 */
package com.quararex.recommend.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class HandlerImageCallback implements ImageCallback {
	    final ImageView imageView;
	    final Handler handler;
	    HandlerImageCallback(ImageView imageView, Handler handler) {
	        this.imageView=imageView;
	        this.handler = handler;
	    }
	    public void onLoaded(Bitmap result) {
	        if (imageView != null && result != null) {
	            Message message = new Message();
	            message.what = 0;
	            message.obj = result;
	            handler.sendMessage(message);
	        }
	    }
}
