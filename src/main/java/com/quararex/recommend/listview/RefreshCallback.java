package com.quararex.recommend.listview;

/** Called by DragRefreshListView when the header is released in the release-to-refresh state. */
public interface RefreshCallback {
	void onRefresh();
}
