/*
 * Extends ListView with a pull-to-refresh header and load-more-at-bottom paging. initHeader
 * inflates the header by resource name, measures it and hides it with a negative top padding equal
 * to its height. When a RefreshCallback is set, onTouchEvent runs a state machine over
 * headerState, using the drag distance divided by 3 as the header padding; releasing past the
 * threshold switches to REFRESHING and calls onRefresh. onScroll records the first visible row,
 * which the touch handling relies on, and fires LoadMoreListener when the last row shows.
 * onRefreshComplete ends both a refresh and a load-more.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.util.MiscUtil;

import java.util.Date;

public class DragRefreshListView extends ListView implements OnScrollListener{  
        
    /**
     * Values of headerState. The touch handler treats LOADING like REFRESHING: drags are ignored
     * while it is set.
     */
    private final static int RELEASE_To_REFRESH = 0;  //释放刷新
    private final static int PULL_To_REFRESH    = 1;  //滑动刷新
    private final static int REFRESHING         = 2;  //现在刷新
    private final static int REFRESH_DONE       = 3; //刷新完成
    private final static int LOADING            = 4;
          
    private LinearLayout headerView;  
          
    private TextView tipsTextView;  
    private TextView lastUpdatedTextView;  
      
    private ImageView arrowImageView;  
    private ProgressBar progressBar;  
      
    private RotateAnimation rotateUpAnimation;  
    private RotateAnimation rotateDownAnimation;  
      
    /**
     * Measured once in initHeader. It serves as the hidden offset and as the pull distance needed
     * to reach RELEASE_To_REFRESH.
     */
    protected int headerHeight;  
    protected int headerWidth;
    /**
     * Updated by onScroll; a drag only starts tracking when this is 0, meaning the header row is
     * at the top.
     */
    protected int firstVisibleItem;  
    /**
     * This class only reads currentPage and totalPages; a totalPages of -1 means the count is
     * unknown, and load-more is not limited by page.
     */
    protected int currentPage = 1;
    protected int totalPages = -1;
    private int headerState;  
      
    protected boolean refreshEnabled;  
    protected boolean ready;
    /** 
     * 如果loadingMore = true，说明正在加载。
     * 如果loadingMore = false，说明不再加载处于等待或空闲状态。
     */  
    protected boolean loadingMore = false;  
    protected boolean touchActive;    
    
    /**
     * Set on entering RELEASE_To_REFRESH so the next PULL_To_REFRESH plays the flip-back animation
     * once; cleared on ACTION_UP.
     */
    protected boolean flipPending;
    /**
     * The Y position where tracking began; all drag offsets are measured from it.
     */
    protected int startY;
      
    protected LoadMoreListener loadMoreListener;  
    
	protected RefreshCallback onRefreshListener;  

      
    public DragRefreshListView(Context context) {  
        super(context);  
        initHeader(context);  
    }  
      
    public DragRefreshListView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        initHeader(context);  
    }  
    

	/**
	 * Pull-to-refresh is active only after a callback is set; before that, onTouchEvent passes
	 * straight to ListView.
	 */
	public void setOnRefreshListener(RefreshCallback callback) {
		this.onRefreshListener = callback;
		this.refreshEnabled = true;
	}


	/**
	 * 刷新完成后调用此方法
	 */
	public void onRefreshComplete() {
		this.headerState = DragRefreshListView.REFRESH_DONE;
		// Also clears loadingMore, so this same call ends a load-more started from onScroll.
		loadingMore = false;
		lastUpdatedTextView.setText("最近更新:" + new Date().toLocaleString());
		updateHeaderView();
	}
      
    private void initHeader(Context context) {
		// Layout and view ids are resolved by name through MiscUtil, so the header layout must
		// define these names.
		this.headerView = (LinearLayout) LayoutInflater.from(context).inflate(
				MiscUtil.getLayoutResIDByName(context,
						"sdw_recommend_list_header"), null);
		arrowImageView = (ImageView) this.headerView
				.findViewById(MiscUtil.getIdResIDByName(context,
						"head_arrowImageView"));
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headerView.findViewById(MiscUtil
				.getIdResIDByName(context, "head_progressBar"));
		tipsTextView = (TextView) headerView.findViewById(MiscUtil
				.getIdResIDByName(context, "head_tipsTextView"));
		lastUpdatedTextView = (TextView) headerView
				.findViewById(MiscUtil.getIdResIDByName(context,
						"head_lastUpdatedTextView"));

		// 设置刷新标签栏的长度和高度
		ViewGroup.LayoutParams p = headerView.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The header is measured before any layout pass because its height is needed to hide it.
		// The height spec is exact for a fixed positive height and unspecified otherwise;
		// WRAP_CONTENT, for example, lets the header choose its own height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
					View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		headerView.measure(childWidthSpec, childHeightSpec);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();

		// A negative top padding equal to the height hides the header; for example, a 60px header
		// gets padding -60.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		// Added as a non-selectable header, so it is row 0 and firstVisibleItem == 0 means it is
		// at the top.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		// The arrow turns 180 degrees in 250ms and turns back in 200ms; fillAfter keeps the final
		// angle after each animation.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(200); 
		rotateDownAnimation.setFillAfter(true);

		headerState = REFRESH_DONE;
		refreshEnabled = false;
		ready = false;
	}

    @Override  
    public void onScroll(AbsListView view, int firstVisibleItem,  
            int visibleItemCount, int totalItemCount) {  
        this.firstVisibleItem = firstVisibleItem;  
          
        // Fires only when the last row is visible and the list is not empty.
        if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)  //最后一个可见ITEM 
        {  
            // Load more scenarions.  
       
				// no more  page to load
				if (totalPages != -1 && currentPage >= totalPages) {
					return;
				}
				// loadingMore is set before the callback so later scroll events during the load do
				// not fire it again.
				if (!loadingMore) {
					if (loadMoreListener != null) {
						loadingMore = true;
						loadMoreListener.onLoadMore();
					}
				}
       
        }  
    }  
  
  
    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
    }  

      
	@Override  
    public boolean onTouchEvent(MotionEvent event) {  
		if (!refreshEnabled)
			return super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press only starts tracking when the list is already at the top.
			if (firstVisibleItem == 0 && !touchActive) {
				touchActive = true;
				startY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int tmpY = (int) event.getY();
			if (!touchActive && firstVisibleItem == 0) { // 从三项跳到首项是可行的
				touchActive = true;
				// Taking the current Y as the start makes the offset begin at 0 when the top is
				// reached mid-drag.
				startY = tmpY;
			}
			// Moves are ignored while a refresh or load is running, or when tracking has not
			// started.
			if (headerState == REFRESHING || !touchActive
					|| headerState == LOADING)
				break;
			// The state checks run in sequence within one event, so one move can change state and
			// then set the padding for the new state.
			if (headerState == RELEASE_To_REFRESH) {
				setSelection(0);
				// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
				if (((tmpY - startY) / 3 < headerHeight)
						&& tmpY - startY > 0) {
					headerState = PULL_To_REFRESH;
					updateHeaderView();
					// 一下子推到顶了
				} else if (tmpY - startY <= 0) {
					headerState = REFRESH_DONE;
					updateHeaderView();
				}
			}

			if (headerState == PULL_To_REFRESH) {
				// 下推到可以释放的状态
				setSelection(0);
				if ((tmpY - startY) / 3 >= headerHeight) {
					headerState = RELEASE_To_REFRESH;
					flipPending = true;
					updateHeaderView();
					// 上推到顶了
				} else if (tmpY - startY <= 0) {
					headerState = REFRESH_DONE;
					updateHeaderView();
				}
			}
			if (headerState == REFRESH_DONE) {
				if (tmpY - startY > 0) {
					headerState = PULL_To_REFRESH;
					updateHeaderView();
				}
			}

			if (headerState == PULL_To_REFRESH) {
				// The padding grows from -headerHeight toward 0; with a 60px header and a 90px
				// drag it is -60 + 30 = -30, so half the header shows.
				headerView.setPadding(0, -1 * headerHeight + (tmpY - startY)
						/ 3, 0, 0);
			}

			if (headerState == RELEASE_To_REFRESH) {
				// Past the threshold the padding goes above 0 and adds space over the header; a
				// 240px drag on a 60px header gives 80 - 60 = 20.
				headerView.setPadding(0, (tmpY - startY) / 3 - headerHeight, 0,
						0);
			}
			break;

		case MotionEvent.ACTION_UP:
			// On release, PULL_To_REFRESH snaps back to hidden, and RELEASE_To_REFRESH becomes
			// REFRESHING, keeping the header open, before the callback runs.
			if (headerState != REFRESHING && headerState != LOADING) {
				int preState = headerState;
				if (headerState == PULL_To_REFRESH) {
					headerState = REFRESH_DONE;
					updateHeaderView();
				}
				if (headerState == RELEASE_To_REFRESH) {
					headerState = REFRESHING;
					updateHeaderView();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
			}
			// Reset on every release so the next gesture must start tracking again at the top.
			touchActive = false;
			flipPending = false;
			break;
		}
		// The event always reaches ListView, so normal scrolling keeps working alongside the
		// header logic.
		return super.onTouchEvent(event);
	}
    
 
  
    /**
     * Shows the header fully with the spinner. It does not change headerState, so callers can
     * display it without a drag.
     */
    public void showRefreshing(){
        headerView.setPadding(0, 0, 0, 0);
        progressBar.setVisibility(View.VISIBLE);  
        arrowImageView.clearAnimation();  
        arrowImageView.setVisibility(View.GONE);  
        tipsTextView.setText("正在刷新列表，请稍候...");  
        lastUpdatedTextView.setVisibility(View.VISIBLE);  
    }  
    
    private void updateHeaderView()
    {
 
             switch(headerState)
             {
             case RELEASE_To_REFRESH:  //松开刷新
                 arrowImageView.setVisibility(View.VISIBLE);  
                 progressBar.setVisibility(View.GONE);  
                 tipsTextView.setVisibility(View.VISIBLE);  
                 lastUpdatedTextView.setVisibility(View.VISIBLE);  
                      
                 arrowImageView.clearAnimation();  
                 arrowImageView.startAnimation(rotateUpAnimation);  
                      
                 tipsTextView.setText("松开后列表将刷新");  
                 
                 break;
                      
             case PULL_To_REFRESH: //下拉刷新
            	 progressBar.setVisibility(View.GONE); 
            	 tipsTextView.setVisibility(View.VISIBLE); 
            	 lastUpdatedTextView.setVisibility(View.VISIBLE); 
            
            	 arrowImageView.clearAnimation(); 
            	 arrowImageView.setVisibility(View.VISIBLE); 
 	
            	 // The arrow flips back only when returning from RELEASE_To_REFRESH; otherwise it
            	 // is shown without rotation.
            	 if (flipPending) { 
            		 flipPending = false;
            		 arrowImageView.clearAnimation();
 			
            		 arrowImageView.startAnimation(rotateDownAnimation); 
 					
            		 tipsTextView.setText("下拉列表将刷新"); 
            	 } else { 
            		 tipsTextView.setText("下拉列表将刷新"); 
            	 }
            	 break;           	 
                      
             case REFRESHING:  //正在刷新
                 showRefreshing();
                 break;
                      
             case REFRESH_DONE:
                 // Hides the header again and restores the arrow image.
                 headerView.setPadding(0, -1 * headerHeight, 0, 0);  
                 progressBar.setVisibility(View.GONE);  
                 arrowImageView.clearAnimation();  
                 arrowImageView.setImageResource(MiscUtil.getDrawableResIDByName(headerView.getContext(), "sdw_drag_arrow"));  
                 tipsTextView.setText("下拉列表将刷新");  
                 lastUpdatedTextView.setVisibility(View.VISIBLE);  
                      
                 break;
             }
    }
      
    public void setAdapterAndUpdateTime(BaseAdapter adapter){
          
        // Stamps the last-updated label at the moment the adapter is set.
        lastUpdatedTextView.setText("最近更新:" + new Date().toLocaleString());  

        super.setAdapter(adapter);  
    }  


      
}
