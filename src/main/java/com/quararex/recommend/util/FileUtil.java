/*
 * Static file helpers: reading and formatting sizes, checking existence, and opening a writable
 * stream. openOutputStream first tries dirPath/fileName. If that file cannot be created or opened,
 * it falls back to a file of the same name in the app's private storage, and it appends the chosen
 * absolute path to the caller's StringBuffer. I/O failures are caught and reported as 0 or null.
 */
package com.quararex.recommend.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtil {
	/**
	 * The size comes from available() on a fresh stream, returned through an int. A missing file
	 * and any IOException both give 0.
	 */
	public static long getFileSize(String filePath){
		if(!fileExists(filePath)){
			return 0;
		}
		FileInputStream fileinputstream;
		int i;
		try{
			fileinputstream = new FileInputStream(filePath);
			i=fileinputstream.available();
			fileinputstream.close();
		}catch(IOException e){
			i=0;
		}
		return i;
	}
	/**
	 * Below 1024 KB the size is shown in whole kilobytes, otherwise in megabytes with one decimal.
	 * For example, 1536 bytes is 1.5 KB, which "####" prints as "2KB"; 3145728 bytes is 3072 KB,
	 * printed as "3.0MB".
	 */
	public static String formatSize(long l) {
		double d1 = (double) l / 1024D;
		StringBuilder stringbuilder;
		if (d1 < 1024D) {
			DecimalFormat decimalformat = new DecimalFormat("####");
			stringbuilder = new StringBuilder();
			stringbuilder.append(decimalformat.format(d1));
			stringbuilder.append("KB");
			return stringbuilder.toString();
		} else {
			double d2 = d1 / 1024D;
			DecimalFormat decimalformat1 = new DecimalFormat("####.0");
			StringBuilder stringbuilder1 = new StringBuilder();
			stringbuilder1.append(decimalformat1.format(d2));
			stringbuilder1.append("MB");
			return stringbuilder1.toString();
		}
	}
	public static boolean fileExists(String filePath){
		if(filePath==null){
			return false;
		}
		File file = new File(filePath);
		return file.exists();
	}
	/**
	 * mkdir creates only the immediate parent. If a higher directory is missing, createNewFile
	 * throws, the exception is swallowed, and null is returned.
	 */
	public static File getOrCreateFile(String dirPath,String fileName){
		final String path = dirPath + "/" + fileName;
		File file = new File(path);
		if (file.exists()) {
			return file;
		}else{
			try {
				file.getParentFile().mkdir();
				if(file.createNewFile()){
					return file;
				}
			} catch (IOException e) {
			}		
		}
		return null;
	}
	public static File getInternalFile(Context context,String fileName) {
	    try {
	    	// Append mode creates the file without emptying one that exists.
	    	FileOutputStream fos = context.openFileOutput(fileName,Context.MODE_APPEND);
	        if(fos!=null){	   		        
	        	fos.close();
	        	return context.getFileStreamPath(fileName);
	        }
	    } catch (IOException e) {
	        return null;
	    }			    
	    return null;
	}
	/**
	 * path receives an absolute path only on success. It is appended to rather than replaced, so a
	 * reused buffer keeps its earlier text.
	 */
	public static FileOutputStream openOutputStream(Context context,String dirPath,String fileName,boolean append,StringBuffer path) {
		File file=getOrCreateFile(dirPath,fileName);
		if(file!=null){
			  FileOutputStream fos=null;
			  try{
				  if(append)
					fos = new FileOutputStream(file,true);	
				  else
					fos = new FileOutputStream(file);	
			      path.append(file.getAbsolutePath());
				  return fos;
			  }catch(FileNotFoundException e){	     	
			  }
		}	
		// The fallback honours the same append flag: MODE_APPEND keeps existing content, while
		// MODE_PRIVATE truncates it.
		file=getInternalFile(context,fileName);
		if(file!=null){
			FileOutputStream fos=null;
			try{
				if(append)
				   fos=context.openFileOutput(fileName,Context.MODE_APPEND);
				else
				   fos=context.openFileOutput(fileName,Context.MODE_PRIVATE);
			    path.append(file.getAbsolutePath());
			    return fos;
			} catch(FileNotFoundException e){		
			}
		}	
		return null;		
	}
}
