package com.quararex.recommend.listview;

/** Called by DragRefreshListView when the last row scrolls into view and more pages remain. */
public interface LoadMoreListener {
	void onLoadMore();
}
