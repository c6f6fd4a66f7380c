package com.tortador;

/**
 * Callbacks for one sync run: messages, start, progress out of max, end or error.
 */
public interface SyncProgressListener
{
	void onSyncMessage(String message);
	void onSyncStart();
	void onSyncProgress(int progress, int max);
	void onSyncEnd();
	void onSyncError(String message, Exception e);
}
