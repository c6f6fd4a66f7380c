/*
 * Shows the user's subscribed papers as a grid of logos and titles, and opens TopicList for the
 * tapped one. On creation it rebuilds the grid from the raw answer cached in SysParam. It then
 * fetches a fresh list on a background thread that checks the server's echo of a random challenge,
 * downloads logos to private files, and posts the new list back through mHandler. Tapping a paper,
 * or receiving a recent sync intent, writes that paper's name, title and second logo into SysParam
 * before starting TopicList. The options menu reloads the full or personal list and toggles WAP
 * mode.
 */
package com.tortador;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Group extends Activity  {
	private Handler mHandler;
	private static final int MENU_ITEM_PAPER_LIST = Menu.FIRST;
	private static final int MENU_ITEM_MY_PAPER_LIST = Menu.FIRST + 1;
	private static final int MENU_ITEM_WAP_MODE = Menu.FIRST + 2;

	private SysParam mSysParam;
	private GridView mPaperGrid;
	/**
	 * The shorter side of the display, passed to downloadPic for each logo.
	 */
	private int mScreenWidth;
	private TextView mTextViewSyncStatus;
	private ProgressBar mSyncProgressIcon;

	/**
	 * Read by the adapter and replaced whole, only on the main thread; it starts empty so the grid
	 * is valid before any list arrives.
	 */
	private List<PaperDesc> mPaperList = new ArrayList<PaperDesc>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		
		mHandler = new Handler();
		
		mSysParam = new SysParam(this);
		
		Display display= ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		// Taking the min of width and height gives the shorter side whatever the orientation.
		mScreenWidth = Math.min(display.getWidth(), display.getHeight()); 
		
		mTextViewSyncStatus = (TextView) findViewById(R.id.SyncStatus);
		mSyncProgressIcon = (ProgressBar) findViewById(R.id.SyncProgressIcon);
		mPaperGrid = (GridView) findViewById(R.id.PaperGrid); 
		
		// Must run before the adapter is set and before the sync check below, because both read
		// mPaperList; the cached list is all that exists then, since the fresh load finishes
		// later.
		restorePaperList();
		
		mPaperGrid.setAdapter( new PaperGridAdapter());
		
		// Runs in the background, so the grid first shows the cached list and is refreshed when
		// the answer arrives.
		loadPaperList(false);

		mPaperGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mPaperList directly, matching the adapter's getItemId.
				PaperDesc paperDesc = mPaperList.get(position);
				
				mSysParam.setPapername(paperDesc.papername);
				mSysParam.setPapertitle(paperDesc.papertitle);
				mSysParam.setPaperlogo(paperDesc.logo2);
				
				startActivity(new Intent(Group.this, TopicList.class));
			}
		});		
		
		String action = getIntent().getAction();
		// Acts only on an ACTION_SYNC intent whose "time" extra is under 10 s old; a missing extra
		// counts as 0, which makes its age huge, so it is ignored.
		if (Intent.ACTION_SYNC.equals(action)  && (System.currentTimeMillis() - getIntent().getLongExtra("time", 0))<10*1000L){
			// Clearing the action means later checks of getIntent() in this activity no longer see
			// ACTION_SYNC.
			getIntent().setAction(null);
			String papername = getIntent().getStringExtra("papername");
			Log.d(null, "Group received sync " + papername);
			if(papername != null ){
				// Only papers in the cached list can be matched, and the first match wins.
				for (PaperDesc paperDesc : mPaperList){
					if ( papername.equals(paperDesc.papername) ){
						mSysParam.setPapername(paperDesc.papername);
						mSysParam.setPapertitle(paperDesc.papertitle);
						mSysParam.setPaperlogo(paperDesc.logo2);
						
						Intent intent = new Intent(this, TopicList.class);
						intent.setAction(Intent.ACTION_SYNC);
						intent.putExtra("time", getIntent().getLongExtra("time", 0));
						startActivity(intent);
						
						break;
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {         
		super.onCreateOptionsMenu(menu);  
		
		menu.add(Menu.NONE, MENU_ITEM_PAPER_LIST, Menu.NONE, R.string.syncPaperList).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ITEM_MY_PAPER_LIST, Menu.NONE,	R.string.syncMyPaperList).setIcon(R.drawable.ic_menu_agenda);
		menu.add(Menu.NONE, MENU_ITEM_WAP_MODE, Menu.NONE, R.string.wapMode);
		
		return true;
	}
	 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu opens, so the check icon tracks the current WAP setting.
		if (mSysParam.isWapMode()){
			menu.findItem(MENU_ITEM_WAP_MODE).setIcon(R.drawable.btn_check_on);
		}else{
			menu.findItem(MENU_ITEM_WAP_MODE).setIcon(R.drawable.btn_check_off);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case MENU_ITEM_PAPER_LIST:
			loadPaperList(false);
			handled = true;
			break;
		case MENU_ITEM_MY_PAPER_LIST:
			loadPaperList(true);
			handled = true;
			break;
		case MENU_ITEM_WAP_MODE:
			if (mSysParam.isWapMode()){
				mSysParam.setWapMode(false);
			}else{
				mSysParam.setWapMode(true);
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * 下载报纸列表
	 * 
	 * 返回内容用"^"来分割，以"ACCE 0:"开头表示接入码无效
	 * 第一段从第6个字符起为随机数的MD5校验值
	 * 之后每段为：papername;报纸名称;logo1,logo2;订阅标志，只显示以";1"结尾的报纸
	 * @param custom 是否下载我的报纸列表
	 */
	private void loadPaperList(final boolean custom) {
		// Shown here on the main thread and hidden only in the runnable posted from finally, so
		// every outcome clears them.
		mTextViewSyncStatus.setVisibility(View.VISIBLE);
		mSyncProgressIcon.setVisibility(View.VISIBLE);

		new Thread() {
			// The answer's papers, handed to the grid on the main thread; null keeps the list shown.
			private List<PaperDesc> mNewPaperList;

			@Override
			public void run() {
				String url  ;
				try {
					// Paired with disconnect in finally, which runs on every path, including the
					// early return.
					NetworkUtils.connect(Group.this);
					
					String crs = Encrypt.randomNumber();
					// keycode2URL hands crs back unchanged, so the expected echo is the MD5 of crs
					// itself.
					String l_crs = Encrypt.keycode2URL(crs, crs);
					String l_crs_md5 = Encrypt.MD5(l_crs);
					
					if(custom){
						PaperParam paperParam = mSysParam.getPaperParam("*", "*");
						// The personal list also sends the serial through encryptSN and the user
						// fields from the wildcard PaperParam; both requests send crs scrambled by
						// encrypt.
						url = "http://" + mSysParam.getRemLBS() + "/epaperlist/myepaper.php?&rcs=" + Encrypt.encrypt(crs) + "&p1=" + Encrypt.encryptSN(paperParam.getGsn()) + "&p2=" + paperParam.getUser()
							+ "&p3=" + paperParam.getPassword() + "&p4=" + paperParam.getPreuser() + "&p5=" + mSysParam.getGroupname();
					}else{
						url = "http://" + mSysParam.getRemLBS() + "/epaperlist/epaperlist.php?&rcs=" + Encrypt.encrypt(crs) 
						+ "&p1=" + mSysParam.getGroupname();
					}
					
					String result = NetworkUtils.requestString(url); 
					
					// An "ACCE 0:" answer carries a message after those 7 chars, which becomes the
					// SyncException text and is toasted as it is.
					if (result.startsWith("ACCE 0:")){
						throw new SyncException(result.substring(7));
					}
					String[] paperList =result.split("\\^");
					// The first segment, from index 5 on, must equal the local MD5 of the
					// challenge; a segment shorter than 5 chars throws and lands in the generic
					// error.
					String rcrs = paperList[0].substring(5);
					if( !l_crs_md5.equals(rcrs)){
						throw new SyncException(getString(R.string.syncLbsRcrsError));
					}
					// With no paper segments this returns early: finally still hides the progress
					// views, mNewPaperList stays null so the grid keeps its list, and nothing is
					// cached.
					if(paperList.length <= 1) return;
					List<PaperDesc> paperDescList = new ArrayList<PaperDesc>();
					for (int i=1; i<paperList.length; i++){
						String paperDescString = paperList[i];
						//paperDesc="papername;报纸名称;l_logo1.png,l_logo2.png;0"; //订阅=1,未订阅=0, 未订阅的不显示
						if (paperDescString.endsWith(";1")){
							// For "nm;Title;a.png,b.png;1" this yields papername nm, title Title,
							// and logos _a.png and _b.png; a segment with no third field or no
							// second logo throws, and the whole load reports the generic error.
							String[] paperDescArray = paperDescString.split(";");
							String[] logos = paperDescArray[2].split(",");
							PaperDesc paperDesc = new PaperDesc();
							paperDesc.papername = paperDescArray[0];
							paperDesc.papertitle = paperDescArray[1];
							paperDesc.logo1 = "_" + logos[0];
							paperDesc.logo2 = "_" + logos[1];
							paperDescList.add(paperDesc);
							//下载logo图片，本地文件名前加"_"
							for(String logo : logos){
							    url = "http://" + mSysParam.getRemLBS() + "/epaperlist/" + logo;
							    // Each logo is fetched from the server's epaperlist path and
							    // stored under its "_" name, the same name the adapter opens with
							    // openFileInput.
							    NetworkUtils.downloadPic("_" + logo, url, mScreenWidth);
							}
						} 
					}
					// Set only after every segment is parsed and every logo download has returned;
					// the raw answer is then cached for restorePaperList to parse on the next
					// start.
					mNewPaperList = paperDescList;
					mSysParam.setPaperListData(result);
				} catch (final SyncException sex) {
					Log.e(getString(R.string.app_name),
							getString(R.string.errorGettingPaperList), sex);
					// Toasts must be shown on the main thread, hence the post through mHandler.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(Group.this, sex.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception ex) {
					Log.e(getString(R.string.app_name),
							getString(R.string.errorGettingPaperList), ex);
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(Group.this,
									R.string.errorGettingPaperList,
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					NetworkUtils.disconnect();
					mHandler.post(new Runnable() {
						public void run() {
							// Swapping the list here, on the main thread the adapter reads from,
							// keeps the grid and its count in step; a failed load leaves
							// mNewPaperList null and the old list in place.
							if (mNewPaperList != null) mPaperList = mNewPaperList;
							 ((PaperGridAdapter)mPaperGrid.getAdapter()).notifyDataSetChanged();
							 
							 mTextViewSyncStatus.setVisibility(View.INVISIBLE);
							 mSyncProgressIcon.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		
		}.start();
	}

	private void restorePaperList() {
		String paperList = mSysParam.getPaperListData();
		// Parses the same "^"-separated answer as loadPaperList, skipping the first (challenge)
		// segment and downloading nothing; with no paper segments mPaperList stays as it was.
		String[] paperDescList =paperList.split("\\^");
		if (paperDescList.length <= 1) return;
		List<PaperDesc> restoredPaperList = new ArrayList<PaperDesc>();
		for (int i=1; i<paperDescList.length; i++){
			String paperDescString = paperDescList[i];
			//paperDesc="papername;报纸名称;l_logo1.png,l_logo2.png;0"; //订阅=1,未订阅=0, 未订阅的不显示
			if (paperDescString.endsWith(";1")){
				String[] paperDescArray = paperDescString.split(";");
				String[] logos = paperDescArray[2].split(",");
				PaperDesc paperDesc = new PaperDesc();
				paperDesc.papername = paperDescArray[0];
				paperDesc.papertitle = paperDescArray[1];
				paperDesc.logo1 = "_" + logos[0];
				paperDesc.logo2 = "_" + logos[1];
				restoredPaperList.add(paperDesc);
			} 
		}
		mPaperList = restoredPaperList;
	}
	
	/**
	 * logo1 is the local file name the grid displays, and logo2 is what gets stored as the paper
	 * logo in SysParam; both carry the "_" prefix.
	 */
	public class PaperDesc{
		String papername;
		String papertitle;
		String logo1;
		String logo2;
	}
	
	public class PaperGridAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mPaperList.size();
        }

        @Override
        public Object getItem(int position) {
            return  mPaperList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A new layout is built on each call, showing logo1 read from the app's private files
        	// above the title.
        	PaperDesc paperDesc = mPaperList.get(position);
            LinearLayout linearLayout = new LinearLayout(Group.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            
            ImageView imageView = new ImageView(Group.this);
            try {  
    			InputStream in = openFileInput(paperDesc.logo1);
    			imageView.setImageBitmap(BitmapFactory.decodeStream(in));
    			in.close();
            }catch (Exception e) {
            	// A missing file, or any exception while opening or reading it, falls back to the
            	// app icon.
            	imageView.setImageResource(R.drawable.icon);
            }
            LinearLayout.LayoutParams imageLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.gravity = Gravity.CENTER;
            linearLayout.addView(imageView, imageLayoutParams);

            TextView textView = new TextView(Group.this);
            textView.setTextAppearance(Group.this, android.R.style.TextAppearance_Medium);
            textView.setTextSize(18);
            textView.setText(mPaperList.get(position).papertitle);
            textView.setSingleLine(true);
            LinearLayout.LayoutParams textLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER;
            linearLayout.addView(textView, textLayoutParams);
            
            return linearLayout;
        }
    }
}
