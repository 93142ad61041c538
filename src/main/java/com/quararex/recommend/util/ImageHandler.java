/*
 * Receives the bitmaps posted by HandlerImageCallback and sets each one on the ImageView it was
 * built with. Messages without a bitmap are ignored, and the what code is not checked.
 */
package com.quararex.recommend.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ImageHandler extends Handler {
	final ImageView imageView;
	ImageHandler(ImageView imageView) {
		this.imageView = imageView;
	}
	public void handleMessage(Message message) {
	    Bitmap bitmap = (Bitmap)message.obj;
	    if(bitmap==null)
	    	return;
	    imageView.setImageBitmap(bitmap);
	    super.handleMessage(message);
	}    
}
