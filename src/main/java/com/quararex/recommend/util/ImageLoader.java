/*
 * Shows remote images in an ImageView, backed by a memory cache of soft references and a file
 * cache under dirPath, both keyed by HashUtil.hash(url) plus ".png". display checks memory, then
 * disk, and only then starts an ImageLoadTask. It uses the static loadingUrls list so a second
 * load for the same key is not started. The task fills memoryCache and clears the key when it
 * finishes. downloadBitmap and decodeUrlStream are the task's two fetch paths, and all decoding
 * uses RGB_565.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ImageLoader {
	/**
	 * Values are SoftReferences to Bitmaps. The collector can clear them under memory pressure, so
	 * every read must check for null.
	 */
	static ConcurrentMap memoryCache = new ConcurrentHashMap();
	/**
	 * File names whose ImageLoadTask has started and not yet delivered its result.
	 */
	static List loadingUrls = new ArrayList();
	 /**
	  * Streams the response into dirPath/fileName in 1 KB chunks, with 30-second connect and read
	  * timeouts, then decodes the saved file. Any exception while downloading returns null.
	  */
	 static Bitmap downloadBitmap(String url,String dirPath,String fileName) {
        BufferedInputStream bufferedinputstream = null;
        BufferedOutputStream bufferedoutputstream = null;
		try {
			HttpURLConnection httpurlconnection = (HttpURLConnection)(new URL(url)).openConnection();
			httpurlconnection.setConnectTimeout(30000);
			httpurlconnection.setReadTimeout(30000);
			bufferedinputstream = new BufferedInputStream(httpurlconnection.getInputStream());
			bufferedoutputstream = new BufferedOutputStream(new FileOutputStream((new File(dirPath, fileName))));
			byte buf[] = new byte[1024];
			int len;
			while ((len = bufferedinputstream.read(buf)) > 0) {
			    bufferedoutputstream.write(buf, 0, len);
			}
			httpurlconnection.disconnect();
		} catch (MalformedURLException e) {
            e.printStackTrace();
			return null;
		} catch (IOException e) {
            e.printStackTrace();
			return null;
		} finally {
			try {
				if (bufferedinputstream != null) {
					bufferedinputstream.close();
				}
				if (bufferedoutputstream != null) {
					bufferedoutputstream.close();
				}           
			} catch (IOException e) {
                e.printStackTrace();
			}
		}
		// The bitmap is decoded from the file just written. If that file cannot be reopened, null
		// is returned.
		FileInputStream fileinputstream = null;
		try {
			fileinputstream = new FileInputStream(new File(dirPath, fileName));
			return decodeStream(fileinputstream);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
		} finally {
			if (fileinputstream != null) {
			    try {
                    fileinputstream.close();
			    } catch (IOException e) {
                    e.printStackTrace();
			    }
			}
		}
	    return null;
	}
	/**
	 * Used when external storage is not mounted: it decodes straight from the url without writing
	 * a file.
	 */
	static Bitmap decodeUrlStream(String url) {
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			return decodeStream(is);
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
                    e.printStackTrace();
				}
			}
		}
		return null;
	}	
	private static Bitmap decodeStream(InputStream is) {
		final BitmapFactory.Options options = new BitmapFactory.Options();	
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(is, null, options);
	}
	private static Bitmap decodeFile(String dirPath, String fileName) {	
		InputStream is = null;
		try {
			is = new FileInputStream(new File(dirPath, fileName));
			return decodeStream(is);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
		} finally {
			if (is != null) {
			    try {
                    is.close();
			    } catch (IOException e) {
                    e.printStackTrace();
			    }
			}
	    }
		return null;
	}
	/**
	 * Always returns null. The bitmap reaches the view either directly here or later through
	 * ImageHandler.
	 */
	public static Bitmap display(Context context,ImageView imageView, String url, String dirPath) {
		Bitmap result=null;
        ImageHandler imageHandler = new ImageHandler(imageView);
        ImageCallback callback = new HandlerImageCallback(imageView, imageHandler);
		String fileName=HashUtil.hash(url)+ ".png";
		// A key whose soft reference was cleared falls through to the disk check.
		if (memoryCache.containsKey(fileName)) {
		    SoftReference ref =(SoftReference)(memoryCache.get(fileName));
		    result=(Bitmap) ref.get();
		    if (result!= null) {
		        imageView.setImageBitmap(result);
		        return null;
		    }
		}    
        // mkdirs creates the whole directory chain, so that ImageLoadTask can later write into it.
        File currentDir = new File(dirPath);
        if (!currentDir.exists()) {
            currentDir.mkdirs();
        }
        File cacheFile = new File(currentDir, fileName);
        if (cacheFile.exists()) {
            result= decodeFile(dirPath,fileName);
        }
        if (result != null) {             
            memoryCache.put(fileName, new SoftReference(result));
        }else{
            // Another load for this key is already running. Its callback updates the view given to
            // that earlier call, so this call's view is left unchanged.
            if (loadingUrls.contains(fileName)) {
                return null;
            }
            ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, no task starts and the key is not marked, so a later call
            // can try again.
            if (cm.getActiveNetworkInfo() == null) {
                return null;
            }
            loadingUrls.add(fileName);
            // The empty array only satisfies execute, because doInBackground ignores its params.
            new ImageLoadTask(context,url,dirPath,fileName,callback).execute(new String[0]);
        }
        if(result!=null){
        	imageView.setImageBitmap(result);
        }
	    return null;
	}
}
