/*
 * Entry screen that routes by product type. In group mode it forwards to Group, passing along a
 * recent sync request, and finishes at once. Otherwise it shows a cover that opens TopicList when
 * tapped, displays the last content-update date, and starts a sync when launched with a recent
 * ACTION_SYNC intent. While it is in the foreground it is bound to SyncManager, whose progress
 * callbacks refresh the date. The options menu starts a sync, opens Config or toggles WAP mode.
 */
package com.tortador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class Cover extends Activity implements SyncProgressListener {
	/**
	 * Ids are offset from Menu.FIRST and looked up again with findItem in onPrepareOptionsMenu.
	 */
	private static final int MENU_ITEM_SYNC = Menu.FIRST;
	private static final int MENU_ITEM_CONFIG = Menu.FIRST + 1;
	private static final int MENU_ITEM_WAP_MODE = Menu.FIRST + 2;

	private SysParam mSysParam;

	/**
	 * Only set in single mode; group mode finishes before setContentView.
	 */
	private TextView mTextViewDateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSysParam = new SysParam(this);

		if ("group".equals(mSysParam.getProductType())) { // 群組
			Log.d(null, "Cover group mode");

			Intent intent = new Intent(this, Group.class);

			// A sync request counts only if its "time" extra is less than 10000 ms old. A missing
			// extra defaults to 0 and so is always stale. A request sent 3000 ms before creation
			// is forwarded, while the same intent replayed later is ignored.
			if (Intent.ACTION_SYNC.equals(getIntent().getAction())
					&& System.currentTimeMillis() - getIntent().getLongExtra("time", 0) < 10000) {
				Log.d(null, "Cover received sync " + getIntent().getStringExtra("papername"));

				getIntent().setAction(null); // 僅同步一次

				intent.setAction(Intent.ACTION_SYNC);
				intent.putExtra("papername", getIntent().getStringExtra("papername"));
				intent.putExtra("time", getIntent().getLongExtra("time", 0));
			}

			// finish removes Cover from the back stack, so going back from Group does not return
			// here.
			startActivity(intent);
			finish();
		} else { // 單一
			setContentView(R.layout.cover);

			View viewCoverMain = findViewById(R.id.CoverMain);
			viewCoverMain.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startRead();
				}
			});

			mTextViewDateInfo = (TextView) findViewById(R.id.TextViewDateInfo);

			// Uses the same 10-second freshness window as group mode.
			if (Intent.ACTION_SYNC.equals(getIntent().getAction())) {
				if (System.currentTimeMillis() - getIntent().getLongExtra("time", 0) < 10000) {
					getIntent().setAction(null); // 僅同步一次
					startSync();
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
		// Binding here and unbinding in onPause keeps this activity attached to SyncManager only
		// while it is in the foreground. The date is refreshed on every resume, for example after
		// returning from a Config reset.
		SyncManager.getInstance(this).bindActivityForPrompt(this);
		updateDateInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncManager.getInstance(this).unbindActivityForPrompt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ITEM_SYNC, Menu.NONE, R.string.startSync).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ITEM_CONFIG, Menu.NONE, R.string.config).setIcon(R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ITEM_WAP_MODE, Menu.NONE, R.string.wapMode);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before each display of the menu, so the sync title and icon and the WAP check
		// icon reflect the current state.
		if (SyncManager.getInstance(this).isRunning()) {
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.stopSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_stop);
		} else {
			menu.findItem(MENU_ITEM_SYNC).setTitle(R.string.startSync);
			menu.findItem(MENU_ITEM_SYNC).setIcon(R.drawable.ic_menu_refresh);
		}

		if (mSysParam.isWapMode()) {
			menu.findItem(MENU_ITEM_WAP_MODE).setIcon(R.drawable.btn_check_on);
		} else {
			menu.findItem(MENU_ITEM_WAP_MODE).setIcon(R.drawable.btn_check_off);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case MENU_ITEM_CONFIG:
				startConfig();
				result = true;
				break;
			case MENU_ITEM_SYNC:
				startSync();
				result = true;
				break;
			case MENU_ITEM_WAP_MODE:
				// Flips the stored flag; the check icon changes the next time the menu is
				// prepared.
				if (mSysParam.isWapMode()) {
					mSysParam.setWapMode(false);
				} else {
					mSysParam.setWapMode(true);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    public void onSyncStart() {
	}

    public void onSyncProgress(int totalFiles, int handledFiles) {
		// Refreshes the date line only when zero files have been handled, not on every progress
		// report.
		if (handledFiles == 0) {
			updateDateInfo();
		}
	}

    public void onSyncEnd() {
	}

    public void onSyncMessage(String message) {
	}

    public void onSyncError(String message, Exception exception) {
	}

	private void startRead() {
		startActivity(new Intent(this, TopicList.class));
	}

	private void startSync() {
		SyncManager.getInstance(this).startSync();
	}

	private void startConfig() {
		startActivity(new Intent(this, Config.class));
	}

	private void updateDateInfo() {
		String dateInfo = mSysParam.getPaperParam().getDateInfo();

		// Expects at least eight digits: characters 0–3 give the year, 4–5 the month and 6–7 the
		// day. A non-empty string shorter than eight throws StringIndexOutOfBoundsException.
		if (dateInfo.length() != 0) {
			mTextViewDateInfo.setText(getString(R.string.contentUpdated) +
					dateInfo.substring(0, 4) + getString(R.string.year) +
					dateInfo.substring(4, 6) + getString(R.string.month) +
					dateInfo.substring(6, 8) + getString(R.string.day)
			);
		} else {
			mTextViewDateInfo.setText("");
		}
	}

}
