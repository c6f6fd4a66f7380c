package com.tortador;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.InputStream;

/**
 * Lists the topics of the current paper. While in the foreground, it refreshes itself from sync
 * progress callbacks.
 */
public class TopicList extends Activity 
	implements SyncProgressListener {
	
	/**
	 * Member variables
	 */
	private SysParam mSysParam;
	private PaperParam mPaperParam;
	
	private DbAdapter mDbAdapter;
	
	private SimpleCursorAdapter mListAdapter;
	private Cursor mCursor;
	
	private ListView mListView;
	
	private int mPosition;
	private int mSelectionTop;
	
	/**
	 * Menu item ids
	 */
	private static final int MENU_ITEM_SYNC=Menu.FIRST;
	private static final int MENU_ITEM_CONFIG=Menu.FIRST+1;
	
	/**
	 * Intent request codes
	 */
	private static final int REQUEST_CODE_VIEW_ARTICLE_LIST=0;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list);
		
		// Load system parameters
		mSysParam=new SysParam(this);
		mPaperParam=mSysParam.getPaperParam();
		
		// Prepare paper logo
		String paperlogo=mSysParam.getPaperlogo();
		// The logo is optional. Any failure to open or decode it is swallowed, leaving the
		// layout's image in place.
		if (paperlogo!=null && !paperlogo.equals("")){
			ImageView ivPaperLogo=(ImageView)findViewById(R.id.ImageViewLogo);
			try {
				InputStream is=openFileInput(paperlogo);
				ivPaperLogo.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			}catch(Exception e){}
		}
		
		// Create db adapter
		mDbAdapter=new DbAdapter(this,mSysParam.getPapername());
		mDbAdapter.open();
		
		// Prepare the fixed topics
		mDbAdapter.prepareFixedTopic();
		
		// Create topic list
		mCursor=mDbAdapter.getAllTopics();
		startManagingCursor(mCursor);
		mListView=(ListView)findViewById(android.R.id.list);
		
		// Now create a simple cursor adapter and set the adapter to the ListView
		mListAdapter=new SimpleCursorAdapter(
				this,
				R.layout.topic_list_item,
				mCursor,
				new String[] {"topic_name","article_count"},
				new int[] {R.id.TopicName,R.id.ArticleCount}
				);
		mListView.setAdapter(mListAdapter);
		
		// Set listener for clicking the list item
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// The row position and its pixel offset are saved so onResume can scroll back to
				// the same spot.
				TopicList.this.mPosition=position;
				TopicList.this.mSelectionTop=v.getTop();
				
				// The list's id is the cursor row id, which is turned into the topic index that
				// ArticleList expects.
				String topicIndex=mDbAdapter.getTopicIndexById(id);

				// Call article list activity
				Intent i=new Intent(TopicList.this,ArticleList.class);
				i.putExtra("topicIndex", topicIndex);
				startActivityForResult(i, REQUEST_CODE_VIEW_ARTICLE_LIST);
				
			}
			
		});
		
		// Special operation for receiving effective SYNC intent
		if (Intent.ACTION_SYNC.equals(this.getIntent().getAction())){
			// Check intent timeout within 10 seconds
			if (System.currentTimeMillis()-this.getIntent().getLongExtra("time", 0)<1000*10){
				// Reset action to prevent run 2nd times
				this.getIntent().setAction(null);
				// Reached only for a SYNC intent stamped within the last 10,000 ms. A missing
				// "time" extra reads as 0 and never passes.
				Log.d(null,"TopicList received sync "+mSysParam.getPapername());
				startSync();
			}
		}
		
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	mDbAdapter.close();
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume(){
    	super.onResume();

    	// Bind sync status
		SyncManager.getInstance(this).bindActivityForPrompt(this);
    	
    	// Update title with date info
    	updateDateInfo();
    	
    	// Like onCreate, refresh data again!
		mDbAdapter.prepareFixedTopic();
		// A sync or the article list may have changed topics or article counts since the cursor
		// was last read.
		mCursor.requery();
		mListAdapter.notifyDataSetChanged();
    	
		// Set the list back to where we were last time.
    	mListView.setSelectionFromTop(mPosition,mSelectionTop);

    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause(){
    	super.onPause();
    	
    	// Unbind sync status
		SyncManager.getInstance(this).unbindActivityForPrompt();
		
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ITEM_SYNC, Menu.NONE, R.string.startSync).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ITEM_CONFIG, Menu.NONE, R.string.config).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt each time it opens, so the sync item's label follows the current
		// running state.
		if (SyncManager.getInstance(this).isRunning()){
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.stopSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_stop);
		}else{
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.startSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		switch (item.getItemId()){
		case MENU_ITEM_SYNC:
			startSync();
			break;
		case MENU_ITEM_CONFIG:
			startConfig();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_VIEW_ARTICLE_LIST:
			// Back from article view, we can update selected position by these statements
			if (resultCode==RESULT_OK){
				String topicIndex=data.getStringExtra("topicIndex");
				if (topicIndex!=null){
					// ArticleList may return a different topic, so the list reselects that topic's
					// row on resume.
					mPosition=mDbAdapter.getTopicPosition(topicIndex);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.tortador.SyncProgressListener#onSyncStart()
	 */
	public void onSyncStart() {
	}

	/* (non-Javadoc)
	 * @see com.tortador.SyncProgressListener#onSyncProgress(int, int)
	 */
	public void onSyncProgress(int totalFiles,int handledFiles) {
		// Change in handled topic, need update topic list
		if (handledFiles==0){
			// Update date info on the title
			updateDateInfo();
		}
    	
		// Like onCreate, refresh data again!
		mDbAdapter.prepareFixedTopic();
		mCursor.requery();
		mListAdapter.notifyDataSetChanged();

	}

	/* (non-Javadoc)
	 * @see com.tortador.SyncProgressListener#onSyncEnd()
	 */
	public void onSyncEnd() {
	}

	/* (non-Javadoc)
	 * @see com.tortador.SyncProgressListener#onSyncMessage(java.lang.String)
	 */
	public void onSyncMessage(String message) {
	}

	/* (non-Javadoc)
	 * @see com.tortador.SyncProgressListener#onSyncError(java.lang.String, java.lang.Exception)
	 */
	public void onSyncError(String message,Exception e) {
	}
	
	/**
	 * Private methods
	 */
	private void startSync(){
		SyncManager.getInstance(this).startSync();
	}
	
	private void startConfig(){
		startActivity(new Intent(this,com.tortador.Config.class));
	}

	private void updateDateInfo(){
    	String dateInfo=mSysParam.getPaperParam().getDateInfo();
		// Non-empty date info must be at least 8 characters, or substring throws. Characters 0-3,
		// 4-5 and 6-7 are joined with dots, e.g. "12345678" becomes "1234.56.78".
		if (dateInfo.length()!=0){
			// The title uses the PaperParam loaded in onCreate. The date comes from a PaperParam
			// freshly read from preferences.
			setTitle(mPaperParam.getPapertitle()+"-"+
					dateInfo.substring(0,4)+"."+dateInfo.substring(4,6)+"."+dateInfo.substring(6,8)
			);
		}else{
			setTitle(mPaperParam.getPapertitle());
		}
	}

}
