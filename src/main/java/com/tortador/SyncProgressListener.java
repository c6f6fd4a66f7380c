package com.tortador;

/**
 * Callbacks for one sync run: messages, start, progress in files handled out of total, end or error.
 */
public interface SyncProgressListener
{
	void onSyncMessage(String message);
	void onSyncStart();
	void onSyncProgress(int totalFiles, int handledFiles);
	void onSyncEnd();
	void onSyncError(String message, Exception e);
}
