/*
 * Shows a multi-choice dialog of one paper's topics, where the paper comes from the intent's
 * "papername" and "papertitle" extras. On OK it writes each choice back to the database and starts
 * a sync for that paper. onCreate opens a DbAdapter, copies every topic's name and checked flag
 * into two parallel arrays, then asks for the dialog, which onCreateDialog builds from those
 * arrays. OK, Cancel and the back key all finish the activity, and the adapter stays open until
 * onDestroy.
 */
package com.tortador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import java.text.DecimalFormat;

public class SyncTopicsChooser extends Activity {
	
	/**
	 * Member variables
	 */
	private SysParam mSysParam;
	private PaperParam mPaperParam;
	
	private DbAdapter mDbAdapter;
	/**
	 * mTopics and mChecked share indexes: entry i of each describes the cursor row at position i.
	 */
	String[] mTopics;
	boolean[] mChecked;
	
    /** 
     * Dialog ids
     */
	private static final int DIALOG_TOPICS_CHOICE = 1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String papername=getIntent().getStringExtra("papername");
        String papertitle=getIntent().getStringExtra("papertitle");
        
        // Load system parameters
        mSysParam = new SysParam(this);
        mPaperParam=mSysParam.getPaperParam(papername,papertitle);
        
        // Create db adapter
        mDbAdapter=new DbAdapter(this,papername);
        mDbAdapter.open();
        
        // Get all topics
		Cursor c=mDbAdapter.getAllTopicsForSelection();
		startManagingCursor(c);
		// Both arrays are sized from the row count, so an empty cursor yields a dialog with no
		// items.
		mTopics=new String[c.getCount()];
		mChecked=new boolean[c.getCount()];
		int i=0;
		while (c.moveToNext()){
			mTopics[i]=c.getString(c.getColumnIndexOrThrow("topic_name"));
			// Only a stored value of exactly 1 counts as checked; any other value leaves the box
			// clear.
			mChecked[i]=(c.getInt(c.getColumnIndexOrThrow("topic_checked"))==1);
			i++;
		}
        
        // Must run after the arrays and mPaperParam are filled, because the first showDialog call
        // runs onCreateDialog, which reads them.
        showDialog(DIALOG_TOPICS_CHOICE);
        
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mDbAdapter.close();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TOPICS_CHOICE:
			dialog=new AlertDialog.Builder(SyncTopicsChooser.this)
				.setIcon(R.drawable.ic_menu_agenda)
				.setTitle(mPaperParam.getPapertitle()+" - "+getString(R.string.syncChooseTopics))
				.setMultiChoiceItems(mTopics, mChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							// AlertDialog writes each toggle into the mChecked array it was given,
							// so this listener needs no body.
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
								// Do nothing
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int whichButton) {

						DecimalFormat df=new DecimalFormat("000");
						
						// Update to database
						for (int i=0;i<mChecked.length;i++){
							// Position i is written as topic index i+1, padded to three digits:
							// position 0 becomes "001", and position 11 becomes "012".
							mDbAdapter.updateTopicChecked(df.format(i+1), mChecked[i]);
						}
						
						// Resets per-sync state before starting: the key code comes from the
						// intent's "remKeyCode" extra, and the handled-file count goes back to
						// zero.
						mPaperParam.setCurKeyCode(getIntent().getStringExtra("remKeyCode"));
						mPaperParam.setHandledFiles(0);
						
						// Run sync
						SyncManager.getInstance(SyncTopicsChooser.this,mPaperParam.getPapername()).startSync(true);
						
						// Finish this activity
						finish();
						
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Finish this activity 
						finish();
						
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						
						// Finish this activity
						finish();
						
					}
				})
				.create();
			break;
		default:
			// Any id other than the topics dialog falls through to Activity, which returns null.
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

    
}
