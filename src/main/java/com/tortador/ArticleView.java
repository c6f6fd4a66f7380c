/*
 * Shows one stored article per page inside a three-page horizontal scroller, loading the current,
 * previous and next articles from DbAdapter relative to mArticleIndex. As the user pages, it keeps
 * that index, the window title, the read flag and the progress bar in step. Each page is built in
 * code from the article row: title, pictures read from app files, the HTML body, and interactive
 * blocks cut out of the body between @@/ and /@@ markers, whose answers are posted to a server or
 * handed to the SMS app. Arrows at the page edges brighten on touch and dim after two seconds
 * through a Handler. Sync callbacks, bound while the activity is resumed, refresh the counts and
 * try to load a next page that is not yet valid.
 */
package com.tortador;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SyncProgressListener so SyncManager can report progress while this activity is bound
 * in onResume; only onSyncProgress does any work.
 */
public class ArticleView extends Activity implements SyncProgressListener {


    /**
     * Snapshots of the paper settings that the pages were built with; onResume compares them to
     * the current settings and rebuilds all pages when either differs.
     */
    private int mFontsize;
    private boolean mPicShow;
    /**
     * Date info captured at the end of onCreate; when onResume sees a different value it finishes
     * the activity.
     */
    private String mDateInfo;

    private PaperParam mPaperParam;
    private SysParam mSysParam;
    private DbAdapter mDbAdapter;

    /**
     * Key of the article on the current page; the previous and next pages are always looked up
     * relative to it, so it must move in step with every page change.
     */
    private String mArticleIndex;


    private static final int MENU_ITEM_SYNC = Menu.FIRST;

    private static final int MENU_ITEM_CONFIG = Menu.FIRST + 1;

    /**
     * Holds the previous, current and next page views; the loader and the page-change listener set
     * up in onCreate drive what each of them shows.
     */
    private MultiPageHorizontalScroller mArticleContentViewsHorizontalScroller;

    /**
     * Its primary progress shows the reading position, scaled against the secondary progress when
     * that is non-zero and against the maximum otherwise.
     */
    private ProgressBar mSyncProgressBar;
    /**
     * Zero-based position of the current article and the total article count, both read from the
     * database in onResume and onSyncProgress and used only for the progress formula.
     */
    private int mCurrentArticlePosition;
    private int mArticleCount;
    
    private ImageView mPreviousImageView;
    private ImageView mNextImageView;
    /**
     * Last alpha each arrow was animated to; it is the start value of the next AlphaAnimation,
     * because the view's own alpha is left unchanged by the animation.
     */
    private float mPreviousImageViewAlpha;
    private float mNextImageViewAlpha;
    
    /**
     * Created on the main thread, so everything posted to it (toasts, reloads, starting the SMS
     * activity, the dismiss timer) runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Dims the arrows; scheduleDismissOnScreenControls posts it with a delay and removes any
     * earlier pending copy first.
     */
    private Runnable mDismissOnScreenControlRunner = new Runnable() {
        public void run() {
            hideOnScreenControls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_view);

        // SysParam supplies the paper-wide settings and PaperParam the per-paper ones; both are
        // read many times later, so they must exist before any page loads.
        mSysParam = new SysParam(this);
        mPaperParam = mSysParam.getPaperParam();
        
        {
            // The logo is read from an app file named by the setting; an empty or null name, or
            // any read or decode error, leaves the layout's own image in place.
            String paperlogo = mSysParam.getPaperlogo();
            if(paperlogo != null && !paperlogo.equals("")){
                ImageView imageViewLogo = (ImageView)findViewById(R.id.ImageViewLogo);
                try {
                    InputStream is = openFileInput(paperlogo);
                    imageViewLogo.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        mFontsize = mPaperParam.getFontsize();
        mPicShow = mPaperParam.isPicShow();
        
        // The adapter is opened here for the life of the activity and closed in onDestroy; every
        // page load and index lookup goes through it.
        mDbAdapter = new DbAdapter(this, mSysParam.getPapername());
        mDbAdapter.open();

        mSyncProgressBar = (ProgressBar) findViewById(R.id.SyncProgressBar);

        
        mPreviousImageView = (ImageView)findViewById(R.id.PreviousImage);
        mNextImageView = (ImageView)findViewById(R.id.NextImage);
        // Both arrows start hidden at alpha 0; showOnScreenControls later fades in only the ones
        // whose neighbouring page is valid.
        mPreviousImageView.setVisibility(View.INVISIBLE);
        mNextImageView.setVisibility(View.INVISIBLE);
        mPreviousImageViewAlpha = 0.0f;
        mNextImageViewAlpha = 0.0f;
        // Tapping an arrow asks the scroller to move, which in turn calls the PageChangedListener
        // below to update the index and state.
        mPreviousImageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mArticleContentViewsHorizontalScroller.previousPage();
            }
        });
        mNextImageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mArticleContentViewsHorizontalScroller.nextPage();
            }
        });

        mArticleContentViewsHorizontalScroller =
                (MultiPageHorizontalScroller)findViewById(R.id.ArticleContentViewsHorizontalScroller);
        mArticleContentViewsHorizontalScroller.setMoveChildViewsInsteadOfReload(true);
        // The loader fills each page view from the article found relative to mArticleIndex; its
        // boolean result is loadArticleViewContent's, false when no article row is available.
        mArticleContentViewsHorizontalScroller.setPageViewContentLoader(
                new MultiPageHorizontalScroller.PageViewContentLoader() {
                    public boolean loadPreviousPage(View previousPageView) {
                        // Neighbour keys come from DbAdapter using the current key, so loading the
                        // previous or next page needs mArticleIndex to already be up to date.
                        String previousArticleIndex = mDbAdapter.getPreviousArticleIndex(mArticleIndex);
                        return loadArticleViewContent(
                                (LinearLayout)previousPageView, previousArticleIndex);
                    }

                    public boolean loadCurrentPage(View currentPageView) {
                        return loadArticleViewContent(
                                (LinearLayout)currentPageView, mArticleIndex);
                    }

                    public boolean loadNextPage(View nextPageView) {
                        String nextArticleIndex = mDbAdapter.getNextArticleIndex(mArticleIndex);
                        return loadArticleViewContent(
                                (LinearLayout)nextPageView, nextArticleIndex);
                    }
            });
        // Called after the scroller has moved; each handler repairs the page tags, moves the hd
        // block's visibility, shifts the index and position, updates the progress and brightens
        // the arrows.
        mArticleContentViewsHorizontalScroller.setPageChangedListener(
                new MultiPageHorizontalScroller.PageChangedListener() {
                    public void onPreviousPage() {
                        // The current page's tag is copied to the next view before being
                        // overwritten with the previous view's tag; reversing the two statements
                        // would copy the same value twice.
                        mArticleContentViewsHorizontalScroller.getNextPageView().setTag(
                                mArticleContentViewsHorizontalScroller.getCurrentPageView().getTag());
                        mArticleContentViewsHorizontalScroller.getCurrentPageView().setTag(
                                mArticleContentViewsHorizontalScroller.getPreviousPageView().getTag());
                        // Only the current page shows its hd block, so the block on both
                        // neighbours is hidden and the one on the new current page shown.
                        View hdView = mArticleContentViewsHorizontalScroller.getPreviousPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.INVISIBLE);
                        hdView = mArticleContentViewsHorizontalScroller.getNextPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.INVISIBLE);
                        hdView = mArticleContentViewsHorizontalScroller.getCurrentPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.VISIBLE);
                        // Child 0 is the zero-height focus TextView added first by
                        // loadArticleViewContent; a page whose load failed has no children, so
                        // getChildAt returns null and the exception is swallowed.
                        try{
	                        ((LinearLayout)mArticleContentViewsHorizontalScroller.getNextPageView()).getChildAt(0).requestFocus();
	                        ((LinearLayout)mArticleContentViewsHorizontalScroller.getCurrentPageView()).getChildAt(0).requestFocus();
                        }catch (NullPointerException ex){
                        }
                        // Steps the key one article back so later neighbour lookups and the read
                        // update act on the article now shown.
                        mArticleIndex = mDbAdapter.getPreviousArticleIndex(mArticleIndex);
                        updateArticleRead(mArticleIndex);
                        mCurrentArticlePosition--;
                        // The position is multiplied before the division so integer maths keeps
                        // precision: with max 100, no secondary progress, position 4 of 10
                        // articles, the result is 100*5/10 = 50; with secondary progress 60 it is
                        // 60*5/10 = 30.
                        mSyncProgressBar.setProgress(
                                (mSyncProgressBar.getSecondaryProgress()==0?mSyncProgressBar.getMax():mSyncProgressBar.getSecondaryProgress())
                                *(1+mCurrentArticlePosition)/mArticleCount
                                );
                        // Posted rather than called directly so the arrows are updated after the
                        // scroller finishes handling the page change.
                        mHandler.post(new Runnable() {
                            public void run() {
                                showOnScreenControls(false);
                                scheduleDismissOnScreenControls();
                            }
                        });
                        // With isBAR set, the page just left is reloaded; updateArticleRead
                        // already rewrote that article's row when it was shown, so the reload
                        // shows the rewritten title and body.
                        if(mPaperParam.isBAR()){
                            mArticleContentViewsHorizontalScroller.loadNextPage();
                        }
                    }

                    public void onNextPage() {
                        // Mirror of onPreviousPage: the current tag moves to the previous view and
                        // the next view's tag becomes current, read before being overwritten.
                        mArticleContentViewsHorizontalScroller.getPreviousPageView().setTag(
                                mArticleContentViewsHorizontalScroller.getCurrentPageView().getTag());
                        mArticleContentViewsHorizontalScroller.getCurrentPageView().setTag(
                                mArticleContentViewsHorizontalScroller.getNextPageView().getTag());
                        View hdView = mArticleContentViewsHorizontalScroller.getPreviousPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.INVISIBLE);
                        hdView = mArticleContentViewsHorizontalScroller.getNextPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.INVISIBLE);
                        hdView = mArticleContentViewsHorizontalScroller.getCurrentPageView().findViewWithTag("hd");
                        if(hdView != null)hdView.setVisibility(View.VISIBLE);
                        try{
	                        ((LinearLayout)mArticleContentViewsHorizontalScroller.getPreviousPageView()).getChildAt(0).requestFocus();
	                        ((LinearLayout)mArticleContentViewsHorizontalScroller.getCurrentPageView()).getChildAt(0).requestFocus();
                        }catch (NullPointerException ex){
                        }
                        mArticleIndex = mDbAdapter.getNextArticleIndex(mArticleIndex);
                        updateArticleRead(mArticleIndex);
                        mCurrentArticlePosition++;
                        mSyncProgressBar.setProgress(
                                (mSyncProgressBar.getSecondaryProgress()==0?mSyncProgressBar.getMax():mSyncProgressBar.getSecondaryProgress())
                                *(1+mCurrentArticlePosition)/mArticleCount
                                );
                        mHandler.post(new Runnable() {
                            public void run() {
                                showOnScreenControls(false);
                                scheduleDismissOnScreenControls();
                            }
                        });
                        // With isBAR set, the page just left (now the previous one) is reloaded so
                        // it shows the rewritten row stored by updateArticleRead.
                        if(mPaperParam.isBAR()){
                            mArticleContentViewsHorizontalScroller.loadPreviousPage();
                        }
                
                    }
                    
                });
        
        // A saved state takes priority; otherwise the key comes from the launching intent, which
        // onSaveInstanceState and updateArticleRead also keep current.
        if(savedInstanceState != null){
            mArticleIndex = savedInstanceState.getString("articleIndex");
        }
        if(mArticleIndex == null){
            mArticleIndex = getIntent().getStringExtra("articleIndex");
        }
        

        // Pages can only be loaded after mArticleIndex is set, because the loader resolves all
        // three pages from it.
        mArticleContentViewsHorizontalScroller.loadPages();

        // Marks the first article shown as read and sets the window title and result the same way
        // page changes do.
        updateArticleRead(mArticleIndex);
        
        // Captured after the pages are loaded, as the reference value that onResume compares
        // against.
        mDateInfo = mPaperParam.getDateInfo();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the adapter opened in onCreate; no page may be loaded after this point.
        mDbAdapter.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed date info means the stored articles no longer match the ones shown, so the
        // activity is finished; the rest of this method still runs before it closes.
        if(!mDateInfo.equals(mPaperParam.getDateInfo())){
            finish();
        }
        // Registers this activity for sync callbacks; onPause unbinds it, so the two calls stay
        // paired.
        SyncManager.getInstance(this).bindActivityForPrompt(this);
        // Count and position are re-read because a sync or another screen may have changed the
        // articles since the last update.
        mArticleCount = mDbAdapter.getArticleCount();
        mCurrentArticlePosition = mDbAdapter.getArticlePosition(mArticleIndex);
        // Guards the division in the progress formula against a zero article count.
        if(mArticleCount == 0){
            mSyncProgressBar.setProgress(0);
        }else{
            mSyncProgressBar.setProgress(
                    (mSyncProgressBar.getSecondaryProgress()==0?mSyncProgressBar.getMax():mSyncProgressBar.getSecondaryProgress())
                    *(1+mCurrentArticlePosition)/mArticleCount
                    );
        }
        int fontsize = mPaperParam.getFontsize();
        boolean picShow = mPaperParam.isPicShow();
        // A changed font size or picture setting rebuilds all three pages, since both are applied
        // only while a page is being built.
        if(fontsize != mFontsize || picShow != mPicShow){
            mFontsize = fontsize;
            mPicShow = picShow;
        	mArticleContentViewsHorizontalScroller.loadPages();
        }
        
        
        // Fully shows the arrows on every resume, then starts the two-second timer that dims them.
        showOnScreenControls(true);
        scheduleDismissOnScreenControls();
        
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Unbinds the activity registered in onResume.
        SyncManager.getInstance(this).unbindActivityForPrompt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saved both in the bundle and in the intent, so onCreate finds the key through either
        // path.
        outState.putString("articleIndex", mArticleIndex);
        getIntent().putExtra("articleIndex", mArticleIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The sync item's title and icon are changed in onPrepareOptionsMenu each time the menu
        // opens.
        menu.add(Menu.NONE, MENU_ITEM_SYNC, Menu.NONE, R.string.startSync).setIcon(R.drawable.ic_menu_refresh);
        
        menu.add(Menu.NONE, MENU_ITEM_CONFIG, Menu.NONE, R.string.config)
                .setIcon(R.drawable.ic_menu_preferences);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the stop title and icon while SyncManager reports a running sync, and the start
        // ones otherwise.
        if(SyncManager.getInstance(this).isRunning()){
            menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.stopSync);
            menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_stop);
        }else{
            menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.startSync);
            menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_refresh);
        }
        return super.onPrepareOptionsMenu(menu);
    }        

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The sync item calls startSync in either menu state; items this class did not add go to
        // the superclass.
        switch (item.getItemId()) {
        case MENU_ITEM_SYNC:
            startSync();
            break;
        case MENU_ITEM_CONFIG:
            startConfig();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

///////////////////////////////Handle SyncProgress Implementation
    public void onSyncStart() {
        // no need to implement
    }

    /**
     * Sync can add articles, so the count and position are refreshed and the progress bar updated
     * with the same formula as in onResume.
     */
    public void onSyncProgress(int totalFiles, int handledFiles) {
        mArticleCount = mDbAdapter.getArticleCount();
        mCurrentArticlePosition = mDbAdapter.getArticlePosition(mArticleIndex);
        if(mArticleCount == 0){
            mSyncProgressBar.setProgress(0);
        }else{
            mSyncProgressBar.setProgress(
                    (mSyncProgressBar.getSecondaryProgress()==0?mSyncProgressBar.getMax():mSyncProgressBar.getSecondaryProgress())
                    *(1+mCurrentArticlePosition)/mArticleCount
                    );
        }
        // When no valid next page exists yet, the scroller is asked to load it again, since newly
        // synced articles may now supply it, and the arrows are refreshed to match.
        if(!mArticleContentViewsHorizontalScroller.isNextPageValid()){
            mArticleContentViewsHorizontalScroller.loadNextPage();
            showOnScreenControls(false);
            scheduleDismissOnScreenControls();
        }

    }

    public void onSyncEnd() {
        // no need to implement
    }

    public void onSyncMessage(String message) {
        // no need to implement
    }

    public void onSyncError(String message, Exception ex) {
        // no need to implement
    }
    
    /**
     * Rebuilds a page view from the article row: tag, focus holder, title, then either a
     * background WAP fetch or the full body with pictures, hd blocks and an ad image. Returns
     * false only when no row is available.
     */
    private boolean loadArticleViewContent(LinearLayout articleViewContent, String articleIndex){
        // The tag is set first, even when loading fails, because the WAP reload and the
        // page-change handlers find and move pages by this tag.
        articleViewContent.setTag(articleIndex);
        // Clears the previous article's views, so a failed load leaves an empty page.
        articleViewContent.removeAllViews();
        
        Cursor articleContentCursor;
        try {
            articleContentCursor = mDbAdapter.getArticleContent(articleIndex);
            // A null cursor or an IllegalStateException from the adapter both mean no article,
            // which the scroller receives as false.
            if (articleContentCursor == null) return false;
        } catch (IllegalStateException ex) {
            return false;
        }
        
        // The activity manages the cursor's lifecycle from here on, so this method never closes it
        // itself.
        startManagingCursor(articleContentCursor);

        // getColumnIndexOrThrow throws when a column is absent, so the row must carry all four of
        // these columns.
        String topicIndex = articleContentCursor.getString(
                articleContentCursor.getColumnIndexOrThrow("topic_index"));
        String articleTitle = articleContentCursor.getString(
                articleContentCursor.getColumnIndexOrThrow("article_title"));
        String articleContent = articleContentCursor.getString(
                articleContentCursor.getColumnIndexOrThrow("article_content"));
        String articlePics = articleContentCursor.getString(
                articleContentCursor.getColumnIndexOrThrow("article_pics"));

        // Picture names are separated by semicolons; a null or blank value leaves pics null, and
        // then no picture views are created.
        String[] pics = null;
        if(articlePics != null && articlePics.trim().length() != 0){
            pics = articlePics.split(";");
        }
        
        // Zero-height, focusable-in-touch-mode view placed first on every page so the page-change
        // handlers can move focus to child 0.
        TextView focusControl = new TextView(this);
        focusControl.setFocusableInTouchMode(true);
        articleViewContent.addView(focusControl, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0));


        
        
        TextView titleView = new TextView(this);
        titleView.setText(articleTitle);
        titleView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // The title is drawn two units larger than the body text size.
        titleView.setTextSize(mFontsize+2);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(10, 0, 10, 0);
        articleViewContent.addView(titleView, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // In WAP mode a row with no body is fetched in the background; until then the page shows
        // only the title and no pictures or hd blocks.
        if(mSysParam.isWapMode() && articleContent == null){
            SyncManager syncManager = SyncManager.getInstance(this);
            
            // The fetch runs off the main thread; when it succeeds, the page is looked up by tag
            // on the main thread and rebuilt from the row again.
            new Thread() {
                @Override
                public void run() {
                    if(syncManager.loadWapArticle(articleIndex)){
                        mHandler.post(new Runnable() {
                            public void run() {
                                // The view is found by article key because the scroller may have
                                // moved or reused the page while the fetch ran; if no page carries
                                // that key any longer, nothing is reloaded.
                                LinearLayout view = (LinearLayout)mArticleContentViewsHorizontalScroller.findViewWithTag(articleIndex);
                                if(view != null){
                                    loadArticleViewContent(view, articleIndex);
                                }
                            }
                        });
                        
                    }
                }
            }.start();
            
        }else{
            // The first picture goes above the body and the rest below it.
            if(mPicShow && pics != null && pics.length >= 1){
                ImageView imageView = new ImageView(this);
                try {
                    // Picture files are stored under the paper name plus an underscore, for
                    // example paper "p" and picture "a.jpg" give "p_a.jpg"; a read or decode
                    // failure logs a warning and shows the picerror drawable.
                    InputStream is = openFileInput(mPaperParam.getPapername() + "_" + pics[0]);
                    imageView.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception ex) {
                    Log.w(getString(R.string.papername), ex);
                    imageView.setImageResource(R.drawable.picerror);
                }
                imageView.setPadding(5, 5, 5, 0);

                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageViewLayoutParams.gravity = Gravity.CENTER;
                articleViewContent.addView(imageView, imageViewLayoutParams);
            }
            
            // A null body is treated as empty so the marker scan and Html.fromHtml always receive
            // a string.
            List<String> hds = null;
            if(articleContent == null) articleContent = "";
            {
                // Each block runs from @@/ to the nearest /@@, matched lazily so two blocks are
                // not merged; since dot does not match line breaks, a block broken across lines is
                // left in the text.
                Pattern p = Pattern.compile("@@/.*?/@@");
                Matcher m = p.matcher(articleContent);
                StringBuffer fixedArticleContent = new StringBuffer();
                hds = new ArrayList<String>();
                while(m.find()){
                    hds.add(m.group());
                    // Each matched block is stored in hds and replaced by nothing, so the body
                    // text shown no longer contains it.
                    m.appendReplacement(fixedArticleContent, "");
                }
                m.appendTail(fixedArticleContent);
                articleContent = fixedArticleContent.toString();
            }
    
            TextView contentView = new TextView(this);
            contentView.setAutoLinkMask(31);
            contentView.setText(Html.fromHtml(articleContent));
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setFocusable(false);
            contentView.setClickable(false);
            contentView.setLongClickable(false);
            contentView.setTextAppearance(this, android.R.style.TextAppearance_Small);
            contentView.setTextSize(mFontsize);
            contentView.setPadding(5, 5, 5, 0);
            articleViewContent.addView(contentView, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    
            // Pictures from the second one on are added after the body, each with the same file
            // naming and error image as the first.
            if(mPicShow){
                if(pics != null && pics.length >1){
                    for(int i=1; i<pics.length; i++){
                        ImageView imageView = new ImageView(this);
                        try {
                            InputStream is = openFileInput(mPaperParam.getPapername() + "_" + pics[i]);
                            imageView.setImageBitmap(BitmapFactory.decodeStream(is));
                            is.close();
                        } catch (Exception ex) {
                            Log.w(getString(R.string.papername), ex);
                            imageView.setImageResource(R.drawable.picerror);
                        }
                        imageView.setPadding(5, 5, 5, 0);
                        
                        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        imageViewLayoutParams.gravity = Gravity.CENTER;
                        articleViewContent.addView(imageView, imageViewLayoutParams);
                    }
                }
            }
    
            // Container for all hd blocks of this page, tagged "hd" so the page-change handlers
            // can find it and switch its visibility.
            LinearLayout hdView = new LinearLayout(this);
            hdView.setOrientation(LinearLayout.VERTICAL);
            hdView.setTag("hd");
            // Blocks are built hidden on neighbour pages and visible only on the page that is
            // current while it loads.
            if(articleViewContent != mArticleContentViewsHorizontalScroller.getCurrentPageView()){
                hdView.setVisibility(View.INVISIBLE); //hide hd when it is not current page
            }
    
            // Each block becomes a divider followed by its own vertical layout of controls and a
            // submit button.
            for (String hd : hds) {
                ImageView dividerImageView = new ImageView(this);
                dividerImageView.setImageResource(android.R.drawable.divider_horizontal_dark);
                dividerImageView.setPadding(0, 5, 0, 0);
                hdView.addView(dividerImageView, new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    
                LinearLayout hdLinearLayout = new LinearLayout(this);
                hdLinearLayout.setOrientation(LinearLayout.VERTICAL);
                // The three marker characters are cut from each end and the rest split on %%:
                // "@@/base%%0;;Question%%1;;Yes::No/@@" gives "base", "0;;Question" and
                // "1;;Yes::No".
                String[] hdLines = hd.substring(3, hd.length() - 3).split("%%");
                // The first field is the address that answers and charge requests are posted to.
                String baseUrl = hdLines[0];

                // One entry per input line, in order, that the submit handler turns into the
                // answer string; label lines add nothing and unknown types add null.
                final List<Object> controls = new ArrayList<Object>();
                boolean smsHd = false;
                boolean smsCharge = false;
                Object smsNumberControl = null;
                Object smsContentControl = null;
                // Every later field is a type number, then ";;", then optional content, with
                // choices separated by "::".
                for (int i = 1; i < hdLines.length; i++) {
                    String hdLine = hdLines[i];
                    String[] hdLineParts = hdLine.split(";;");
                    // A non-numeric type field throws NumberFormatException, which propagates out
                    // of loadArticleViewContent.
                    int index = Integer.parseInt(hdLineParts[0]);
                    String content = hdLineParts.length > 1 ? hdLineParts[1] : null;
    
                    // Any type from 200 to 210 marks the block as SMS, and from 220 to 231 as
                    // charged SMS; either gives the block an SMS button instead of a network
                    // submit.
                    if (index >= 200 && index <= 210) {
                        smsHd = true;
                    } else if (index >= 220 && index <= 231) {
                        smsCharge = true;
                    }
    
                    // Type 0 is a plain text label with no entry in controls.
                    if (index == 0) {
                        TextView textView = new TextView(this);
                        textView.setText(content);
                        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                        textView.setTextSize(mFontsize);
                        hdLinearLayout.addView(textView, new LinearLayout.LayoutParams(
                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    } else if (index == 1 || index == 101 || index == 200 || index == 201 || index == 220 || index == 221) {
                        // One radio button per choice; 200 and 220 make the group the SMS number
                        // source, 201 and 221 the SMS body source.
                        RadioGroup radioGroup = new RadioGroup(this);
                        String[] choices = content.split("::");
                        for (String choice : choices) {
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(choice);
                            radioButton.setTextSize(mFontsize);
                            radioGroup.addView(radioButton, new LinearLayout.LayoutParams(
                                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                        }
                        controls.add(radioGroup);
                        hdLinearLayout.addView(radioGroup, new LinearLayout.LayoutParams(
                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                        if (index == 200 || index == 220) {
                            smsNumberControl = radioGroup;
                        } else if (index == 201 || index == 221) {
                            smsContentControl = radioGroup;
                        }
                    } else if (index == 2 || index == 102 || index == 202) {
                        // One checkbox per choice, added straight to the block layout; the list as
                        // a whole goes into controls so its checked texts are joined on submit.
                        String[] choices = content.split("::");
                        List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
                        for (String choice : choices) {
                            CheckBox checkBox = new CheckBox(this);
                            checkBox.setText(choice);
                            checkBox.setTextSize(mFontsize);
                            checkBoxes.add(checkBox);
                            hdLinearLayout.addView(checkBox, new LinearLayout.LayoutParams(
                                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                        }
                        controls.add(checkBoxes);
                        if (index == 202) {
                            smsContentControl = checkBoxes;
                        }
                    } else if (index == 3 || index == 103 || index == 203 || index == 210 || index == 230 || index == 231) {
                        // An empty text field; 210 and 230 use it as the SMS number source, 203
                        // and 231 as the body source.
                        EditText editText = new EditText(this) ;
                        controls.add(editText);
                        hdLinearLayout.addView(editText, new LinearLayout.LayoutParams(
                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                        if (index == 210 || index == 230) {
                            smsNumberControl = editText;
                        } else if (index == 203 || index == 231) {
                            smsContentControl = editText;
                        }
                    } else {
                        // Unknown types are logged and stored as null, which still adds an empty
                        // field to the answer string so later answers keep their position.
                        Log.e(getString(R.string.app_name), "hd type " + index + " not supported");
                        controls.add(null);
                    }
                }
                // Blocks with no SMS type get a button that posts the collected answers to the
                // block's base address.
                if(!smsHd && !smsCharge){
                    Button submitButton = new Button(this);
                    submitButton.setText(R.string.submit);
                    
                    submitButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // Network work runs on a new thread; toasts are routed through
                            // showToast so they appear on the main thread.
                            new Thread(){
                                @Override
                                public void run(){
                                    try{
                                        showToast(getString(R.string.submittingHD));                 
                                        
                                        NetworkUtils.connect(ArticleView.this);
                                        // The answer string starts with the article key, then ";;"
                                        // and one value per control: key "a7", text "hi", radio
                                        // "Yes" and boxes A and C checked give
                                        // "a7;;hi;;Yes;;A::C".
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(articleIndex);
                                        for (Object object : controls) {
                                            sb.append(";;");
                                            if(object instanceof EditText){
                                                sb.append(((EditText)object).getText());
                                            }else if(object instanceof RadioGroup){
                                                int checkedRadioButtonId = ((RadioGroup)object).getCheckedRadioButtonId();
                                                if(checkedRadioButtonId != -1){
                                                    // The checked button is found by id through the
                                                    // whole activity; a group with nothing checked adds
                                                    // an empty field.
                                                    sb.append(((RadioButton)findViewById(checkedRadioButtonId)).getText());
                                                }
                                            }else if(object instanceof List<?>){
                                                @SuppressWarnings("unchecked")
                                                List<Object> checkBoxes = (List<Object>)object;
                                                for (Object checkBoxObject : checkBoxes) {
                                                    if(checkBoxObject instanceof CheckBox){
                                                        CheckBox checkBox = (CheckBox)checkBoxObject;
                                                        if(checkBox.isChecked()){
                                                            sb.append(checkBox.getText() + "::");
                                                        }
                                                    }
                                                }
                                                // Checked texts are each followed by "::", so a
                                                // trailing "::" is cut off after the list: "A::C::"
                                                // becomes "A::C".
                                                if(sb.toString().endsWith("::")){
                                                    sb.setLength(sb.length() - 2);
                                                }
                                            }
                                        }
                                        // The p1 to p6 values are concatenated as they are, while
                                        // the answer string in s is URL-encoded as UTF-8.
                                        String data = "&p1=" + mSysParam.getGroupname()
                                                        + "&p2=" + mPaperParam.getPapername()
                                                        + "&p3=" + mPaperParam.getDateInfo()
                                                        + "&p4=" + Encrypt.encryptSN(mPaperParam.getPsn())
                                                        + "&p5=" + mPaperParam.getUser()
                                                        + "&p6=" + mPaperParam.getPreuser()
                                                        + "&s=" + URLEncoder.encode(sb.toString(), "utf-8");
                                        // The server's reply, trimmed, is shown to the user as a
                                        // toast; any exception shows the error string instead.
                                        String result = NetworkUtils.postString(baseUrl, data).trim();
                                        showToast(result);
                                    }catch (Exception ex) {                
                                        Log.e(getString(R.string.app_name), getString(R.string.errorSubmittingHD), ex);
                                        showToast(getString(R.string.errorSubmittingHD));
                                    }finally{
                                        // Runs whether the post succeeded or failed, matching the
                                        // connect call above.
                                        NetworkUtils.disconnect();
                                    }
                                }
                            }.start();
                        }
                    });
                    hdLinearLayout.addView(submitButton);
                }else{
                    // SMS blocks read the number and body from the controls chosen during parsing
                    // and open the SMS app with them.
                    Button submitButton = new Button(this);
                    submitButton.setText(R.string.submit);
                    
                    // Copied into final locals so the click listener can read the values collected
                    // by the parsing loop.
                    final boolean charged = smsCharge;
                    final Object numberControl = smsNumberControl;
                    final Object contentControl = smsContentControl;
                    
                    submitButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // The number is left empty when no number control was chosen or no
                            // radio button is checked.
                            String number = "";
                            if(numberControl instanceof EditText){
                                number = ((EditText)numberControl).getText().toString();
                            }else if(numberControl instanceof RadioGroup){
                                int checkedRadioButtonId = ((RadioGroup)numberControl).getCheckedRadioButtonId();
                                if(checkedRadioButtonId != -1){
                                    number = ((RadioButton)findViewById(checkedRadioButtonId)).getText().toString();
                                }
                            }
                            
                            // The body comes from a text field, a checked radio button, or the
                            // joined checked boxes, and is empty otherwise.
                            String content = "";
                            if(contentControl instanceof EditText){
                                content = ((EditText)contentControl).getText().toString();
                            }else if(contentControl instanceof RadioGroup){
                                int checkedRadioButtonId = ((RadioGroup)contentControl).getCheckedRadioButtonId();
                                if(checkedRadioButtonId != -1){
                                    content = ((RadioButton)findViewById(checkedRadioButtonId)).getText().toString();
                                }
                            }else if(contentControl instanceof List<?>){
                                // Built in a fresh StringBuilder, so the "::" trim only affects
                                // this list's texts: boxes A and B checked give "A::B".
                                StringBuilder sb = new StringBuilder();
                                for (Object checkBoxObject : (List<?>)contentControl) {
                                    if(checkBoxObject instanceof CheckBox){
                                        CheckBox checkBox = (CheckBox)checkBoxObject;
                                        if(checkBox.isChecked()){
                                            sb.append(checkBox.getText() + "::");
                                        }
                                    }
                                }
                                if(sb.toString().endsWith("::")){
                                    sb.setLength(sb.length() - 2);
                                }
                                content = sb.toString();
                            }
                            
                            final String smsNumber = number;
                            final String smsContent = content;
                            // The charge is posted first, off the main thread; the SMS screen opens after it.
                            new Thread(){
                                @Override
                                public void run(){
                                    String content = smsContent;
                                    // For charged blocks the article key, ";;SMS" and a random
                                    // number are posted first, and the same " SMS" plus number
                                    // suffix is added to the message body.
                                    if(charged){
                                        String rcs = Encrypt.randomNumber();
                                        try{
                                            NetworkUtils.connect(ArticleView.this);
                                            String data = "&p1=" + mSysParam.getGroupname()
                                                            + "&p2=" + mPaperParam.getPapername()
                                                            + "&p3=" + mPaperParam.getDateInfo()
                                                            + "&p4=" + Encrypt.encryptSN(mPaperParam.getPsn())
                                                            + "&p5=" + mPaperParam.getUser()
                                                            + "&p6=" + mPaperParam.getPreuser()
                                                            + "&s=" + articleIndex + ";;SMS" + rcs;                 
                                            NetworkUtils.postString(baseUrl, data);
                                            content = content + " SMS" + rcs;
                                        }catch (Exception ex) {                
                                            Log.e(getString(R.string.app_name), getString(R.string.errorSubmittingHD), ex);
                                            showToast(getString(R.string.errorSubmittingHD));
                                            // A failed charge post shows the error toast and
                                            // returns, so the SMS app is not opened.
                                            return;
                                        }finally{
                                            NetworkUtils.disconnect();
                                        }
                                    }
                            
                                    // ACTION_SENDTO with an smsto: address opens a message editor
                                    // for that number, with the body passed in the sms_body extra.
                                    final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
                                            Uri.parse("smsto:" + smsNumber));
                                    intent.putExtra("sms_body", content);
                                    // Activities are started from the main thread through the
                                    // handler, since this code runs on the worker thread.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }.start();
                        }
                    });
                    hdLinearLayout.addView(submitButton);
                }
                // Side padding indents the block's controls inside the page.
                hdLinearLayout.setPadding(30, 5, 30, 0);
                hdView.addView(hdLinearLayout, new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
    
            // The hd container is added even when the body had no blocks, so every fully loaded
            // page carries an hd-tagged view.
            articleViewContent.addView(hdView, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    
            // With pictures on, a divider and an ad image named from the paper name, "ad_" and the
            // topic index (for example "p_ad_5.jpg") close the page; then the page's parent
            // ScrollView, which this cast requires, is scrolled back to the top.
            if(mPicShow){
                ImageView dividerImageView = new ImageView(this);
                dividerImageView.setImageResource(android.R.drawable.divider_horizontal_dark);
                dividerImageView.setPadding(0, 5, 0, 5);
                articleViewContent.addView(dividerImageView, new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                
                ImageView imageView = new ImageView(this);
                try {
                    InputStream is = openFileInput(mPaperParam.getPapername() + "_" + 
                            "ad_" + topicIndex + ".jpg");
                    imageView.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception ex) {
                    Log.w(getString(R.string.papername), ex);
                    imageView.setImageResource(R.drawable.picerror);
                }
                imageView.setPadding(5, 5, 5, 5);
    
                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageViewLayoutParams.gravity = Gravity.CENTER;
                articleViewContent.addView(imageView, imageViewLayoutParams);
            }
            ((ScrollView)articleViewContent.getParent()).scrollTo(0, 0);
        }
        
        // True also on the WAP path, where the body arrives later through the background reload.
        return true;
    }
    
    /**
     * Posts the toast to the handler so worker threads can call this method.
     */
    private void showToast(final String msg){
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(ArticleView.this, msg, Toast.LENGTH_LONG).show();            
            }
        });
    }

    /**
     * Sets the title and activity result for the shown article, marks it read, and with isBAR set
     * rewrites its row and deletes its picture files; a null cursor skips all of it.
     */
    private void updateArticleRead(String articleIndex){
        Cursor articleContentCursor = mDbAdapter.getArticleContent(articleIndex);
        if (articleContentCursor != null) {
            startManagingCursor(articleContentCursor);
            int topicIndexIndex = articleContentCursor.getColumnIndexOrThrow("topic_index");
            int topicNameIndex = articleContentCursor.getColumnIndexOrThrow("topic_name");
            String topicIndex = articleContentCursor.getString(topicIndexIndex);
            String topicName = articleContentCursor.getString(topicNameIndex);
            
            // Position in the topic is zero-based, so it is shown plus one: the third of twelve
            // articles in topic "Sports" gives "Title-Sports(3/12)".
            setTitle(mPaperParam.getPapertitle() + "-" + topicName + "(" + (mDbAdapter.getArticlePositionInTopic(articleIndex, topicIndex) + 1) +
                                     "/" + mDbAdapter.getTopicArticlesCount(topicIndex) + ")");
            // The result and the intent extra both carry the key, so the caller gets the last
            // article viewed and a recreated activity reopens it.
            setResult(Activity.RESULT_OK, new Intent().putExtra("articleIndex", articleIndex));
            getIntent().putExtra("articleIndex", articleIndex);
            
            // Marks the article read in the database each time it becomes current, not only on the
            // first view.
            mDbAdapter.updateArticleRead(articleIndex);
            // With isBAR set, the stored title is replaced by the burnedTitle string and every
            // non-space character of the body by "*", so "ab c" becomes "** *".
            if(mPaperParam.isBAR()){
                int articleContentIndex = articleContentCursor.getColumnIndexOrThrow("article_content");
                int articlePicsIndex = articleContentCursor.getColumnIndexOrThrow("article_pics");
                String articleContent = articleContentCursor.getString(articleContentIndex);
                String articlePics = articleContentCursor.getString(articlePicsIndex);
                if(articleContent == null) articleContent = "";
                mDbAdapter.updateArticleBAR(articleIndex, getString(R.string.burnedTitle),
                        articleContent.replaceAll("\\S", "*"));
                //delete burned file
                if(articlePics != null){
                    // File names are rebuilt with the same paper-name prefix used when loading, so
                    // the deleted files are the ones this article displayed.
                    for (String pic : articlePics.split(";")) {
                        deleteFile(mPaperParam.getPapername() + "_" + pic);
                    }
                }
            }
        }
    }

    private void startSync(){
        SyncManager.getInstance(this).startSync();
    }

    private void startConfig(){
        startActivity(new Intent(this, Config.class));
    }
    
    /**
     * Animates from the last recorded alpha only when the target differs; fill-after keeps the
     * arrow at the end value once the 500 ms fade ends.
     */
    private void changePreviousImageViewAlpha(float alpha){
        if(alpha != mPreviousImageViewAlpha){
            Animation a = new AlphaAnimation(mPreviousImageViewAlpha, alpha);
            a.setDuration(500);
            a.setFillAfter(true);
            mPreviousImageView.clearAnimation();
            mPreviousImageView.startAnimation(a);
            mPreviousImageViewAlpha = alpha;
        }
    }
    
    
    private void changeNextImageViewAlpha(float alpha){
        if(alpha != mNextImageViewAlpha){
            Animation a = new AlphaAnimation(mNextImageViewAlpha, alpha);
            a.setDuration(500);
            a.setFillAfter(true);
            mNextImageView.clearAnimation();
            mNextImageView.startAnimation(a);
            mNextImageViewAlpha = alpha;
        }
    }
    
    /**
     * Completely brings valid arrows to full alpha; otherwise they take the larger of the two
     * current alphas, but no less than 0.3. Arrows without a valid page go to 0.
     */
    private void showOnScreenControls(boolean completely){
        // The previous arrow's stored alpha is updated before the next arrow's target is computed,
        // so both arrows end at the same value when both are valid.
        if(mArticleContentViewsHorizontalScroller.isPreviousPageValid()){
            changePreviousImageViewAlpha(
                    completely?1.0f:Math.max(0.3f, Math.max(mPreviousImageViewAlpha, mNextImageViewAlpha)));
        }else{
            changePreviousImageViewAlpha(0.0f);
        }
        
        if(mArticleContentViewsHorizontalScroller.isNextPageValid()){
            changeNextImageViewAlpha(
                    completely?1.0f:Math.max(0.3f, Math.max(mPreviousImageViewAlpha, mNextImageViewAlpha)));
        }else{
            changeNextImageViewAlpha(0.0f);
        }
    }
    
    /**
     * Dims valid arrows to 0.3 and hides those without a valid page, the resting state that the
     * dismiss timer returns to.
     */
    private void hideOnScreenControls(){
        if(mArticleContentViewsHorizontalScroller.isPreviousPageValid()){
            changePreviousImageViewAlpha(0.3f);
        }else{
            changePreviousImageViewAlpha(0.0f);
        }
        
        if(mArticleContentViewsHorizontalScroller.isNextPageValid()){
            changeNextImageViewAlpha(0.3f);
        }else{
            changeNextImageViewAlpha(0.0f);
        }
    }
    
    /**
     * Touches within an arrow's width of either edge fully show the arrows and restart the timer;
     * touches elsewhere dim them. The event is always passed on, so scrolling and taps still work.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getX() < mPreviousImageView.getWidth()
                || ev.getX() >mArticleContentViewsHorizontalScroller.getWidth()-mNextImageView.getWidth()){
            showOnScreenControls(true);
            scheduleDismissOnScreenControls();
        }else{
            hideOnScreenControls();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Removing the pending runner first means repeated touches restart the two-second delay
     * instead of stacking dismissals.
     */
    private void scheduleDismissOnScreenControls() {
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        mHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
    }
}
