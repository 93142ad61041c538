/*
 * Background loader started by ImageLoader.display. If external storage is mounted, doInBackground
 * downloads the image to dirPath/fileName; otherwise it decodes the image straight from the url.
 * In both cases it caches a soft reference under fileName. onPostExecute passes the bitmap, which
 * may be null, to the callback and removes fileName from loadingUrls.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.lang.ref.SoftReference;

final class ImageLoadTask extends AsyncTask {
	final Context context;
	final String url;
	final String fileName;
	final String dirPath;
	final ImageCallback callback;
	ImageLoadTask(Context context,String url,String dirPath,String fileName,ImageCallback callback) {
        this.context=context;
        this.url=url;
        this.dirPath=dirPath;
        this.fileName=fileName;
		this.callback = callback;	
	}
	protected Bitmap loadImage(){
		Bitmap result=null;
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            result = ImageLoader.downloadBitmap(url,dirPath,fileName);
        } else { 
        	result = ImageLoader.decodeUrlStream(url);
        }
		if (result != null) {
            ImageLoader.memoryCache.put(fileName, new SoftReference(result));
        }
		return result;
	}
	protected void deliverResult(Bitmap result){
		if(callback!=null){
         	callback.onLoaded(result);
        }
        // The key is removed even when loading failed. Otherwise display would go on seeing the
        // file as still loading and would never request it again.
        ImageLoader.loadingUrls.remove(fileName);		
	}
	protected void onPostExecute(Object result) {
		deliverResult((Bitmap) result);
    }
	protected Object doInBackground(Object[] params) {   	
        return loadImage();
    }
}
