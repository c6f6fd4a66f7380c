/*
 * Shows three screen-wide page slots (previous, current, next) side by side in a horizontal
 * scroller, kept scrolled to the middle slot. A pluggable loader fills each slot and reports
 * whether a page exists, and those results decide whether paging left or right is allowed. Arrow
 * keys, previousPage or nextPage smooth-scroll to an edge, and onScrollChanged then turns the
 * page. It either moves child views between slots or asks the loader to reload, snaps back to the
 * middle, and reloads the neighbours. Inflation must finish before loadPages.
 */
package com.tortador;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class MultiPageHorizontalScroller extends HorizontalScrollView {
	
	public interface PageViewContentLoader {
		boolean loadPreviousPage( View previousPageView );
		boolean loadCurrentPage( View currentPageView );
		boolean loadNextPage( View nextPageView );
	}
	public interface PageChangedListener {
		void onPreviousPage();
		void onNextPage();
	}
	
	/**
	 * When true, a page turn reuses the existing child views by moving them between slots;
	 * otherwise the loader reloads the slots.
	 */
	private boolean mMoveChildViewsInsteadOfReload = false;
	
	/**
	 * Display width, used as each slot's width, so scroll x of 0, width and twice width show the
	 * previous, current and next slot.
	 */
	private int mScreenWidth;
	
	private LinearLayout mPageViewsContainer;
	private ViewGroup mPreviousPageView;
	private ViewGroup mCurrentPageView;
	private ViewGroup mNextPageView;
	
	/**
	 * Gate previousPage and nextPage; they are set from the loader's results and also when an edge
	 * is reached.
	 */
	private boolean mPreviousPageValid;
	private boolean mNextPageValid;
	
	/**
	 * Default loader reports every page missing, so paging stays disabled until a real loader is
	 * set.
	 */
	private PageViewContentLoader mPageViewContentLoader = new PageViewContentLoader() {
		@Override
		public boolean loadPreviousPage( View previousPageView ) {
			return false;
		}
		@Override
		public boolean loadCurrentPage( View currentPageView ) {
			return false;
		}
		@Override
		public boolean loadNextPage( View nextPageView ) {
			return false;
		}
	};
	/**
	 * No-op default, so page-turn code calls the listener without a null check.
	 */
	private PageChangedListener mPageChangedListener = new PageChangedListener() {
		public void onPreviousPage() {}
		public void onNextPage() {}
	};
	
	public MultiPageHorizontalScroller( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
        // The container's first three children are taken as the previous, current and next slots,
        // in that order.
        mPageViewsContainer = (LinearLayout)findViewById(R.id.PageViewsContainer);
        
		mScreenWidth = (( WindowManager ) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		mPageViewsContainer.getChildAt( 0 ).setFocusable( false );
		mPageViewsContainer.getChildAt( 2 ).setFocusable( false );
		// With width 480, the container is 1440 wide and the middle slot starts at x 480.
		mPageViewsContainer.getChildAt( 0 ).setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, LayoutParams.FILL_PARENT));
		mPageViewsContainer.getChildAt( 1 ).setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, LayoutParams.FILL_PARENT));
		mPageViewsContainer.getChildAt( 2 ).setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, LayoutParams.FILL_PARENT));
		
		mPreviousPageView = (ViewGroup)findViewById( R.id.PreviousPageView );
		mCurrentPageView = (ViewGroup)findViewById( R.id.CurrentPageView );
		mNextPageView = (ViewGroup)findViewById( R.id.NextPageView );
	}
	
	public void loadPages() {
		// Loads the current slot first; the neighbour loads that follow set the validity flags.
		mPageViewContentLoader.loadCurrentPage( mCurrentPageView );
		// A scroll asked for before the first layout is dropped, so it runs once laid out.
		post( new Runnable() {
			@Override
			public void run() {
				scrollTo( mScreenWidth, 0 );
			}
		} );
		loadPreviousPage();
		loadNextPage();
	}
	public boolean loadPreviousPage() {
		mPreviousPageValid = mPageViewContentLoader.loadPreviousPage( mPreviousPageView );
		return mPreviousPageValid;
	}
	public boolean loadNextPage() {
		mNextPageValid = mPageViewContentLoader.loadNextPage( mNextPageView );
		return mNextPageValid;
	}
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		// Returning false here and in onTouchEvent means touches never scroll this view, so pages
		// change only through keys or code.
		return false;
	}
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		return false;
	}
	@Override
	public boolean arrowScroll(int direction) {
		// Left and right count as handled even when no page exists in that direction.
		if( direction == View.FOCUS_LEFT ) {
			previousPage();
			return true;
		} else if( direction == View.FOCUS_RIGHT ) {
			nextPage();
			return true;
		} else {
			return false;
		}
	}
	@Override
	protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
		// A jump straight from the middle to an edge in one step is undone. Only an edge reached
		// through in-between offsets, as a smooth scroll animates, turns the page.
		if( (l == 0 || l == mScreenWidth*2) && oldl == mScreenWidth ) {
			scrollTo( mScreenWidth, 0 );
		} else if( l == 0 ) {
			// The old current page becomes the next one, so next is valid; previous stays blocked
			// until loadPreviousPage checks it again.
			mPreviousPageValid = false;
			mNextPageValid = true;
			// The turn runs after this callback returns, not inside it.
			getHandler().post( new Runnable() {
				@Override
				public void run() {
					// The last step of a smooth scroll reports the edge twice; the page turns once.
					if( getScrollX() != 0 ) return;
					if( mMoveChildViewsInsteadOfReload ) {
						// The current slot must move into next before previous moves into current,
						// because moving clears the target slot and would discard the current
						// page's views.
						moveChildViews( mCurrentPageView, mNextPageView );
						moveChildViews( mPreviousPageView, mCurrentPageView );
						scrollTo( mScreenWidth, 0 );
						mPageChangedListener.onPreviousPage();
						loadPreviousPage();
					} else {
						// Reload path: the loader puts the previous page into the current slot,
						// then both neighbours are reloaded around it.
						mPageViewContentLoader.loadPreviousPage( mCurrentPageView );
						scrollTo( mScreenWidth, 0 );
						mPageChangedListener.onPreviousPage();
						loadPreviousPage();
						loadNextPage();
					}
				}
			} );
		} else if( l == mScreenWidth*2 ) {
			// Mirror of the left edge: the old current page becomes the previous one.
			mPreviousPageValid = true;
			mNextPageValid = false;
			getHandler().post( new Runnable() {
				@Override
				public void run() {
					if( getScrollX() != mScreenWidth*2 ) return;
					if( mMoveChildViewsInsteadOfReload ) {
						// The current slot goes into previous before next moves into current, for
						// the same overwrite reason.
						moveChildViews( mCurrentPageView, mPreviousPageView );
						moveChildViews( mNextPageView, mCurrentPageView );
						scrollTo( mScreenWidth, 0 );
						mPageChangedListener.onNextPage();
						loadNextPage();
					} else {
						mPageViewContentLoader.loadNextPage( mCurrentPageView );
						scrollTo( mScreenWidth, 0 );
						mPageChangedListener.onNextPage();
						loadNextPage();
						loadPreviousPage();
					}
				}
			} );
		}
	}
	/**
	 * Children are copied to a list before removal so indexes do not shift while iterating. The
	 * target's own children are dropped, and each view keeps its layout params.
	 */
	private void moveChildViews( ViewGroup fromView, ViewGroup toView ) {
		List<View> views = new ArrayList<View>();
		for( int i = 0; i < fromView.getChildCount(); ++i ) {
			views.add( fromView.getChildAt( i ) );
		}
		fromView.removeAllViews();
		toView.removeAllViews();
		for( View view : views ) {
			toView.addView( view, view.getLayoutParams() );
		}
		
		// A slot wrapped in a vertical ScrollView is reset to its top so the moved page starts
		// there.
		if( toView.getParent() instanceof ScrollView ) {
			((ScrollView)toView.getParent()).scrollTo(0, 0);
		}
	}
	/**
	 * Only starts the scroll; the page turn itself happens in onScrollChanged when x reaches 0.
	 * Returns false and does nothing if no previous page exists.
	 */
	public boolean previousPage() {
		if( mPreviousPageValid ) {
			smoothScrollTo( 0, 0 );
			return true;
		} else {
			return false;
		}
	}
	public boolean nextPage() {
		if( mNextPageValid ) {
			smoothScrollTo( mScreenWidth*2, 0 );
			return true;
		} else {
			return false;
		}
	}
	public void setPageViewContentLoader( PageViewContentLoader pageViewContentLoader ) {
		mPageViewContentLoader = pageViewContentLoader;
	}
	public void setPageChangedListener( PageChangedListener pageChangedListener ) {
		mPageChangedListener = pageChangedListener;
	}
	public View getPreviousPageView() {
		return mPreviousPageView;
	}
	public View getCurrentPageView() {
		return mCurrentPageView;
	}
	public View getNextPageView() {
		return mNextPageView;
	}
	public boolean isPreviousPageValid() {
		return mPreviousPageValid;
	}
	/**
	 * Lets callers override the loader's verdict, for example to block or allow paging without
	 * reloading.
	 */
	public void setPreviousPageValid( boolean previousPageValid ) {
		mPreviousPageValid = previousPageValid;
	}
	public boolean isNextPageValid() {
		return mNextPageValid;
	}
	public void setNextPageValid( boolean nextPageValid ) {
		mNextPageValid = nextPageValid;
	}
	public void setMoveChildViewsInsteadOfReload( boolean moveChildViewsInsteadOfReload ) {
		mMoveChildViewsInsteadOfReload = moveChildViewsInsteadOfReload;
	}
}
