/*
 * Turns package added, removed and replaced broadcasts into PackageEventListener calls, reporting
 * a replacement as an add. A lazily built shared instance, wired to PackageEventHandler, stands in
 * when register or unregister get a null receiver. Both work on the application context, so
 * unregister needs the same receiver object that register installed.
 */
package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PackageInfoReceiver extends BroadcastReceiver {
 
	/**
	 * Rebuilt on every register call.
	 */
	private static IntentFilter filter;
	private PackageEventListener listener;

	public PackageInfoReceiver(PackageEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Used when the receiver is declared in the manifest.
	 */
	public PackageInfoReceiver() {
		this(new PackageEventHandler());
	}

	/**
	 * Built on the first getInstance call; the context argument is not used.
	 */
	private static PackageInfoReceiver instance = null;

	public static PackageInfoReceiver getInstance(Context context) {
		if (instance == null) {
			instance = new PackageInfoReceiver(new PackageEventHandler());	
		}
		return instance;
	}
	
	public static void register(Context context, PackageInfoReceiver receiver) {
		filter =  new IntentFilter();
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);// 监听添加的动作
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);// 监听移除的动作
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);//监听替换的动作	
		
		if (receiver == null)
			receiver = getInstance(context);
		Context ctx = context.getApplicationContext();
		ctx.registerReceiver(receiver, filter);	
	}
	
	/**
	 * Removes the receiver that register installed on the application context.
	 */
	public static void unregister(Context context, PackageInfoReceiver receiver) {
		if (receiver == null)
			receiver = getInstance(context);
		Context ctx = context.getApplicationContext();
		ctx.unregisterReceiver(receiver);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {// 添加包名
			if (listener != null) {
				listener.onPackageAdded();
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {// 移除包名
			if (listener != null) {
				listener.onPackageRemoved();
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {// 替换包名
			// A replaced package goes through onPackageAdded, so both cases refresh the same way.
			if (listener != null) {
				listener.onPackageAdded();
			}
		}
	}
}
