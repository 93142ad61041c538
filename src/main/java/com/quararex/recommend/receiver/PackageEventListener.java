/*
 * Callbacks run on package install, replacement or removal.
 */
package com.quararex.recommend.receiver;

public interface PackageEventListener {
	public void onPackageAdded();
	public void onPackageRemoved();
}
