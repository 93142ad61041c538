/*
 * Callbacks that RequestClient.download raises as a transfer opens, learns its length, resumes,
 * progresses, completes or fails.
 */
package com.quararex.recommend.refresh.request;

public interface DownloadListener {

	public void onComplete(String path);

	public void onError(int code);

	public void onRangeStart(long start, String path);

	public void onLength(long length);

	public void onResume(String url, long size);

	public void onProgress(long curLength);

	public void onUrl(String url);
	
}
