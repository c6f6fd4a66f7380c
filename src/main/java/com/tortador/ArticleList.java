/*
 * Shows the articles of one newspaper topic as list pages in a horizontal pager, each page filled
 * from a database cursor by the previous, current and next loaders. Paging moves mTopicIndex
 * through DbAdapter's previous and next topic lookups, then retitles the window, reports the new
 * topic as the activity result and updates a progress bar for the position among topics. Arrow
 * images at each side brighten when touched near the edges and dim two seconds later. As a sync
 * listener it requeries the visible list and loads the next page once one exists. Tapping an
 * article opens ArticleView, and the article it returns can switch the topic and the list
 * position.
 */
package com.tortador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

import java.io.InputStream;

public class ArticleList extends Activity implements SyncProgressListener {
	private static final int MENU_ITEM_SYNC = Menu.FIRST;
	private static final int MENU_ITEM_CONFIG = Menu.FIRST + 1;
	/**
	 * Matched in onActivityResult to pick out results coming back from ArticleView.
	 */
	private static final int REQUEST_CODE_VIEW_ARTICLE = 0;

	private Handler mHandler = new Handler();
	/**
	 * Key of the topic shown; every topic change also copies it into the launching intent and the
	 * activity result, so a recreated activity and the caller both see the current topic.
	 */
	private String mTopicIndex;
	/**
	 * Captured after the pages load; onResume finishes the activity when the paper's date info no
	 * longer equals it.
	 */
	private String mDateInfo;
	private SysParam mSysParam;
	private PaperParam mPaperParam;
	private DbAdapter mDbAdapter;
	/**
	 * Count and position feed the progress formula as position + 1 out of count; both are reread
	 * in onResume and on each sync progress call.
	 */
	private int mTopicCount;
	private int mCurrentTopicPosition;
	private ProgressBar mSyncProgressBar;
	private ImageView mPreviousImageView;
	private ImageView mNextImageView;
	/**
	 * Tracked by hand because an AlphaAnimation with fillAfter leaves the view's own alpha
	 * untouched; each new animation starts from these values.
	 */
	private float mPreviousImageViewAlpha;
	private float mNextImageViewAlpha;
	private MultiPageHorizontalScroller mArticleListViewsHorizontalScroller;
	private ListView mCurrentListView;
	/**
	 * Row index and its pixel offset from the list top, saved on tap and restored through
	 * setSelectionFromTop in onResume.
	 */
	private int mPosition;
	private int mSelectionTop;
	/**
	 * Posted with a delay by scheduleDismissOnScreenControls to dim the arrows.
	 */
	private Runnable mDismissOnScreenControlRunner = new Runnable() {
		@Override
		public void run() {
			hideOnScreenControls();
		}
	};
	/**
	 * Item taps are ignored while true; dispatchTouchEvent resets it to false on every touch-down.
	 */
	private boolean mFlinged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list);

		// A saved instance state wins over the launching intent's extra.
		if (savedInstanceState != null) {
			mTopicIndex = savedInstanceState.getString("topicIndex");
		}
		if (mTopicIndex == null) {
			mTopicIndex = getIntent().getStringExtra("topicIndex");
		}

		mSysParam = new SysParam(this);
		mPaperParam = mSysParam.getPaperParam();

		// Opened here and closed in onDestroy; every topic and article query below goes through
		// this adapter.
		mDbAdapter = new DbAdapter(this, mSysParam.getPapername());
		mDbAdapter.open();

		String paperlogo = mSysParam.getPaperlogo();
		// Any failure opening or decoding the private logo file is swallowed, so the layout's own
		// image stays.
		if (paperlogo != null && !paperlogo.equals("")) {
			ImageView imageViewLogo = (ImageView) findViewById(R.id.ImageViewLogo);
			try {
				InputStream is = openFileInput(paperlogo);
				imageViewLogo.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (Exception e) {
			}
		}

		// Needs both mPaperParam and mDbAdapter, so it has to run after they are set.
		updateTopicName();

		mSyncProgressBar = (ProgressBar) findViewById(R.id.SyncProgressBar);
		mPreviousImageView = (ImageView) findViewById(R.id.PreviousImage);
		mNextImageView = (ImageView) findViewById(R.id.NextImage);
		// Arrows start hidden and their tracked alpha is set to 0 to match; onResume fades them
		// in.
		mPreviousImageView.setVisibility(View.INVISIBLE);
		mNextImageView.setVisibility(View.INVISIBLE);
		mPreviousImageViewAlpha = 0.0F;
		mNextImageViewAlpha = 0.0F;
		mPreviousImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mArticleListViewsHorizontalScroller.previousPage();
			}
		});
		mNextImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mArticleListViewsHorizontalScroller.nextPage();
			}
		});
		mArticleListViewsHorizontalScroller = (MultiPageHorizontalScroller) findViewById(R.id.ArticleListViewsHorizontalScroller);
		// Each load method reuses the page's adapter by swapping in a fresh cursor, or builds one
		// on the first load; it returns true only when the topic has at least one article.
		mArticleListViewsHorizontalScroller
				.setPageViewContentLoader(new MultiPageHorizontalScroller.PageViewContentLoader() {
					@Override
					public boolean loadPreviousPage(View pageView) {
						ListView listView = (ListView) pageView;
						SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) listView
								.getAdapter();
						// The neighbouring topic is looked up from mTopicIndex at load time, so
						// mTopicIndex must already name the new current topic when the scroller
						// reloads.
						String previousTopicIndex = mDbAdapter
								.getPreviousTopicIndex(mTopicIndex);
						if (simpleCursorAdapter == null) {
							Cursor cursor = mDbAdapter
									.getTopicArticles(previousTopicIndex);
							// Ties the cursor to the activity lifecycle; changeCursor below closes
							// the cursor it replaces.
							startManagingCursor(cursor);
							simpleCursorAdapter = new ArticleListSimpleCursorAdapter(
									ArticleList.this, R.layout.article_list_item,
									cursor, new String[] { "article_title",
											"article_pics", "article_read_times" },
									new int[] { R.id.ArticleName,
											R.id.ArticleImage, R.id.ArticleReadImage });
							listView.setAdapter(simpleCursorAdapter);
						} else {
							Cursor cursor = mDbAdapter
									.getTopicArticles(previousTopicIndex);
							startManagingCursor(cursor);
							simpleCursorAdapter.changeCursor(cursor);
						}
						// A reused list would otherwise keep the scroll position of the topic it
						// showed before.
						listView.setSelection(0);
						return simpleCursorAdapter.getCount() > 0;
					}

					@Override
					public boolean loadCurrentPage(View pageView) {
						ListView listView = (ListView) pageView;
						SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) listView
								.getAdapter();
						if (simpleCursorAdapter == null) {
							Cursor cursor = mDbAdapter
									.getTopicArticles(mTopicIndex);
							startManagingCursor(cursor);
							simpleCursorAdapter = new ArticleListSimpleCursorAdapter(
									ArticleList.this, R.layout.article_list_item,
									cursor, new String[] { "article_title",
											"article_pics", "article_read_times" },
									new int[] { R.id.ArticleName,
											R.id.ArticleImage, R.id.ArticleReadImage });
							listView.setAdapter(simpleCursorAdapter);
						} else {
							Cursor cursor = mDbAdapter
									.getTopicArticles(mTopicIndex);
							startManagingCursor(cursor);
							simpleCursorAdapter.changeCursor(cursor);
						}
						listView.setSelection(0);
						return simpleCursorAdapter.getCount() > 0;
					}

					@Override
					public boolean loadNextPage(View pageView) {
						ListView listView = (ListView) pageView;
						SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) listView
								.getAdapter();
						String nextTopicIndex = mDbAdapter
								.getNextTopicIndex(mTopicIndex);
						if (simpleCursorAdapter == null) {
							Cursor cursor = mDbAdapter
									.getTopicArticles(nextTopicIndex);
							startManagingCursor(cursor);
							simpleCursorAdapter = new ArticleListSimpleCursorAdapter(
									ArticleList.this, R.layout.article_list_item,
									cursor, new String[] { "article_title",
											"article_pics", "article_read_times" },
									new int[] { R.id.ArticleName,
											R.id.ArticleImage, R.id.ArticleReadImage });
							listView.setAdapter(simpleCursorAdapter);
						} else {
							Cursor cursor = mDbAdapter
									.getTopicArticles(nextTopicIndex);
							startManagingCursor(cursor);
							simpleCursorAdapter.changeCursor(cursor);
						}
						listView.setSelection(0);
						return simpleCursorAdapter.getCount() > 0;
					}
				});
		mArticleListViewsHorizontalScroller
				.setPageChangedListener(new MultiPageHorizontalScroller.PageChangedListener() {
					@Override
					public void onPreviousPage() {
						// The index has to move before the title, the result and the progress are
						// derived from it.
						mTopicIndex = mDbAdapter.getPreviousTopicIndex(mTopicIndex);
						updateTopicName();
						setResult(RESULT_OK,
								new Intent().putExtra("topicIndex", mTopicIndex));
						getIntent().putExtra("topicIndex", mTopicIndex);
						mCurrentTopicPosition--;
						// The scale is the secondary progress, or the maximum when that is 0,
						// times (position + 1) / count; with max 100, no secondary progress,
						// position 2 and 5 topics that gives 100 * 3 / 5 = 60. The multiplication
						// runs before the integer division, so the result is not truncated to 0.
						mSyncProgressBar.setProgress((mSyncProgressBar
								.getSecondaryProgress() == 0 ? mSyncProgressBar
								.getMax() : mSyncProgressBar.getSecondaryProgress())
								* (mCurrentTopicPosition + 1) / mTopicCount);
						// Runs on a later pass of the message loop rather than inside the
						// scroller's callback.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showOnScreenControls(false);
								scheduleDismissOnScreenControls();
							}
						});
					}

					@Override
					public void onNextPage() {
						mTopicIndex = mDbAdapter.getNextTopicIndex(mTopicIndex);
						updateTopicName();
						setResult(RESULT_OK,
								new Intent().putExtra("topicIndex", mTopicIndex));
						getIntent().putExtra("topicIndex", mTopicIndex);
						mCurrentTopicPosition++;
						mSyncProgressBar.setProgress((mSyncProgressBar
								.getSecondaryProgress() == 0 ? mSyncProgressBar
								.getMax() : mSyncProgressBar.getSecondaryProgress())
								* (mCurrentTopicPosition + 1) / mTopicCount);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showOnScreenControls(false);
								scheduleDismissOnScreenControls();
							}
						});
					}
				});
		mArticleListViewsHorizontalScroller.loadPages();
		mDateInfo = mPaperParam.getDateInfo();
		mCurrentListView = (ListView) mArticleListViewsHorizontalScroller
				.getCurrentPageView();
		mCurrentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// mPosition and mSelectionTop are kept only for taps that open an article, so
				// onResume returns to that row.
				if (!mFlinged) {
					mPosition = position;
					mSelectionTop = view.getTop();
					String articleIndex = mDbAdapter.getArticleIndexById(id);
					Intent intent = new Intent(ArticleList.this, ArticleView.class);
					intent.putExtra("articleIndex", articleIndex);
					startActivityForResult(intent, REQUEST_CODE_VIEW_ARTICLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbAdapter.close();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// finish() does not return early, so the rest of onResume still runs.
		if (!mDateInfo.equals(mPaperParam.getDateInfo())) {
			finish();
		}

		// Bound only while the activity is in the foreground; onPause unbinds.
		SyncManager.getInstance(this).bindActivityForPrompt(this);
		mCurrentListView.setSelectionFromTop(mPosition, mSelectionTop);

		// Rereads the count and position because a sync may have changed the topics; a count of 0
		// sets the progress to 0 instead of dividing by zero.
		mTopicCount = mDbAdapter.getTopicCount();
		mCurrentTopicPosition = mDbAdapter.getTopicPosition(mTopicIndex);
		if (mTopicCount == 0) {
			mSyncProgressBar.setProgress(0);
		} else {
			mSyncProgressBar.setProgress((mSyncProgressBar.getSecondaryProgress() == 0 ? mSyncProgressBar
					.getMax() : mSyncProgressBar.getSecondaryProgress())
					* (mCurrentTopicPosition + 1) / mTopicCount);
		}

		// Shows the arrows at full strength on every resume and starts the two-second dim timer.
		showOnScreenControls(true);
		scheduleDismissOnScreenControls();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncManager.getInstance(this).unbindActivityForPrompt();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("topicIndex", mTopicIndex);
		// Also written into the intent so a relaunch with the same intent reopens this topic.
		getIntent().putExtra("topicIndex", mTopicIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ITEM_SYNC, Menu.NONE, R.string.startSync).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ITEM_CONFIG, Menu.NONE, R.string.config).setIcon(
				R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sync item's label and icon follow whether SyncManager reports a running sync when
		// the menu opens.
		if (SyncManager.getInstance(this).isRunning()) {
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.stopSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_stop);
		} else {
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.startSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_ITEM_SYNC:
			startSync();
			result = true;
			break;
		case MENU_ITEM_CONFIG:
			startConfig();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_CODE_VIEW_ARTICLE:
			if (resultCode == RESULT_OK) {
				// The index is split on "-": the first part is the topic key and the second a
				// 1-based article number, so "3-5" gives topic "3" and mPosition 4.
				String articleIndex = intent.getStringExtra("articleIndex");
				if (articleIndex != null && !articleIndex.equals("")) {
					String[] values = articleIndex.split("-");
					// Pages are reloaded only when the article belongs to another topic;
					// mSelectionTop keeps its earlier value.
					if (!mTopicIndex.equals(values[0])) {
						mTopicIndex = values[0];
						mArticleListViewsHorizontalScroller.loadPages();
						updateTopicName();
						setResult(RESULT_OK, new Intent().putExtra(
								"topicIndex", mTopicIndex));
						getIntent().putExtra("topicIndex", mTopicIndex);
					}
					mPosition = Integer.parseInt(values[1]) - 1;
				}
			}
			break;
		}
	}

	@Override
	public void onSyncStart() {
	}

	/**
	 * Requeries the visible cursor so newly synced articles show up, then refreshes the title and
	 * progress the same way onResume does.
	 */
	@Override
	public void onSyncProgress(int totalFiles, int handledFiles) {
		((SimpleCursorAdapter) mCurrentListView.getAdapter()).getCursor()
				.requery();
		((SimpleCursorAdapter) mCurrentListView.getAdapter())
				.notifyDataSetChanged();
		updateTopicName();
		mTopicCount = mDbAdapter.getTopicCount();
		mCurrentTopicPosition = mDbAdapter.getTopicPosition(mTopicIndex);
		if (mTopicCount == 0) {
			mSyncProgressBar.setProgress(0);
		} else {
			mSyncProgressBar.setProgress((mSyncProgressBar
					.getSecondaryProgress() == 0 ? mSyncProgressBar.getMax()
					: mSyncProgressBar.getSecondaryProgress())
					* (mCurrentTopicPosition + 1) / mTopicCount);
		}
		// When no next page existed before, another load is tried, since the sync may have added
		// the following topic, and the arrows are refreshed.
		if (!mArticleListViewsHorizontalScroller.isNextPageValid()) {
			mArticleListViewsHorizontalScroller.loadNextPage();
			showOnScreenControls(false);
			scheduleDismissOnScreenControls();
		}
	}

	@Override
	public void onSyncEnd() {
	}

	@Override
	public void onSyncMessage(String message) {
	}

	@Override
	public void onSyncError(String message, Exception ex) {
	}

	private void startSync() {
		SyncManager.getInstance(ArticleList.this).startSync();
	}

	private void startConfig() {
		startActivity(new Intent(this, Config.class));
	}

	/**
	 * Builds a title such as "paper title-topic name(article count)".
	 */
	private void updateTopicName() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(mPaperParam.getPapertitle()).append("-")
				.append(mDbAdapter.getTopicNameByIndex(mTopicIndex)).append("(")
				.append(mDbAdapter.getTopicArticlesCount(mTopicIndex)).append(")");
		setTitle(stringBuilder.toString());
	}

	/**
	 * Does nothing when the target equals the tracked alpha, so repeated touches do not restart
	 * the 500 ms fade; fillAfter holds the final alpha.
	 */
	private void changePreviousImageViewAlpha(float alpha) {
		if (alpha != mPreviousImageViewAlpha) {
			Animation animation = new AlphaAnimation(mPreviousImageViewAlpha,
					alpha);
			animation.setDuration(500L);
			animation.setFillAfter(true);
			mPreviousImageView.clearAnimation();
			mPreviousImageView.startAnimation(animation);
			mPreviousImageViewAlpha = alpha;
		}
	}

	private void changeNextImageViewAlpha(float alpha) {
		if (alpha != mNextImageViewAlpha) {
			Animation animation = new AlphaAnimation(mNextImageViewAlpha, alpha);
			animation.setDuration(500L);
			animation.setFillAfter(true);
			mNextImageView.clearAnimation();
			mNextImageView.startAnimation(animation);
			mNextImageViewAlpha = alpha;
		}
	}

	/**
	 * With completely true a valid arrow fades to 1.0; otherwise it takes the brighter tracked
	 * alpha but at least 0.3. The previous arrow changes first, so for tracked 0.3 and 1.0 it
	 * becomes 1.0, and the next arrow then sees max(0.3, 1.0) = 1.0. An arrow with no page behind
	 * it goes to 0.
	 */
	private void showOnScreenControls(boolean completely) {
		if (mArticleListViewsHorizontalScroller.isPreviousPageValid()) {
			changePreviousImageViewAlpha(completely ? 1.0F : Math.max(0.3F,
					Math.max(mPreviousImageViewAlpha, mNextImageViewAlpha)));
		} else {
			changePreviousImageViewAlpha(0.0F);
		}
		if (mArticleListViewsHorizontalScroller.isNextPageValid()) {
			changeNextImageViewAlpha(completely ? 1.0F : Math.max(0.3F,
					Math.max(mPreviousImageViewAlpha, mNextImageViewAlpha)));
		} else {
			changeNextImageViewAlpha(0.0F);
		}
	}

	/**
	 * Valid arrows dim to 0.3 and stay visible; an arrow with no page behind it fades out
	 * completely.
	 */
	private void hideOnScreenControls() {
		if (mArticleListViewsHorizontalScroller.isPreviousPageValid()) {
			changePreviousImageViewAlpha(0.3F);
		} else {
			changePreviousImageViewAlpha(0.0F);
		}
		if (mArticleListViewsHorizontalScroller.isNextPageValid()) {
			changeNextImageViewAlpha(0.3F);
		} else {
			changeNextImageViewAlpha(0.0F);
		}
	}

	/**
	 * A touch within an arrow's width of the left edge, or of the scroller's right edge, brightens
	 * the arrows and restarts the timer; a touch elsewhere dims them. The event is always passed
	 * on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getX() < mPreviousImageView.getWidth()
				|| ev.getX() > mArticleListViewsHorizontalScroller.getWidth()
						- mNextImageView.getWidth()) {
			showOnScreenControls(true);
			scheduleDismissOnScreenControls();
		} else {
			hideOnScreenControls();
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mFlinged = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Removing first keeps only one dismiss pending, so each call restarts the full two seconds.
	 */
	private void scheduleDismissOnScreenControls() {
		mHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mHandler.postDelayed(mDismissOnScreenControlRunner, 2000L);
	}

	/**
	 * Replaces image binding for two columns: article_pics picks one of two icons by whether it is
	 * empty, and article_read_times shows a checked box unless it is null, empty or "0". Other
	 * image views use the default binding.
	 */
	public class ArticleListSimpleCursorAdapter extends SimpleCursorAdapter {
		public ArticleListSimpleCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			if (v.getId() == R.id.ArticleImage) {
				if (value == null || value.equals("")) {
					v.setImageResource(R.drawable.tv_icon3);
				} else {
					v.setImageResource(R.drawable.photo_inco);
				}
			} else if (v.getId() == R.id.ArticleReadImage) {
				if (value == null || value.equals("") || value.equals("0")) {
					v.setImageResource(R.drawable.checkbox_off_background);
				} else {
					v.setImageResource(R.drawable.checkbox_on_background);
				}
			} else {
				super.setViewImage(v, value);
			}
		}
	}
}
