/*
 * Stores one paper's settings, plus a few shared ones, in the app's default SharedPreferences.
 * Each getter reads one key and falls back to a string resource or a fixed default, and each
 * setter writes one key and commits at once. Per-paper keys are the paper name, "_", then the
 * setting name, so objects with different names keep separate values in one store. xsn, gsn,
 * preuser, user, password and totalDown have no prefix and are shared by all papers.
 */
package com.tortador;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PaperParam {
	/**
	 * Prefix of every per-paper key; if it is null, string concatenation yields keys such as
	 * "null_fontsize".
	 */
	private String mPapername = null;
	private String mPapertitle = null;
	private Context mContext = null;
	/**
	 * Fetched once in the constructor; every PaperParam reads and writes this same store, kept
	 * apart only by key prefix.
	 */
	private SharedPreferences mSharedPreferences = null;

	public PaperParam(Context ctx, String papername, String papertitle) {
		mContext = ctx;
		mPapername = papername;
		mPapertitle = papertitle;
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
	}

	public String getPapername() {
		return mPapername;
	}

	public String getPapertitle() {
		return mPapertitle;
	}

	public String getXsn() {
		// Falls back to the string resource only when the key was never stored; a stored empty
		// string is returned as is.
		return mSharedPreferences.getString("xsn", mContext
				.getString(R.string.xsn));
	}

	public void setXsn(String xsn) {
		// commit writes to disk synchronously and returns whether it succeeded; every setter here
		// ignores that result.
		mSharedPreferences.edit().putString("xsn", xsn).commit();
	}

	public String getGsn() {
		return mSharedPreferences.getString("gsn", mContext
				.getString(R.string.gsn));
	}

	public void setGsn(String gsn) {
		mSharedPreferences.edit().putString("gsn", gsn).commit();
	}

	public String getPsn() {
		// Example: papername "daily" reads key "daily_psn", so each paper keeps its own value,
		// unlike xsn and gsn.
		return mSharedPreferences.getString(mPapername + "_" + "psn", mContext
				.getString(R.string.psn));
	}

	public void setPsn(String psn) {
		mSharedPreferences.edit().putString(mPapername + "_" + "psn", psn)
				.commit();
	}

	public String getPreuser() {
		return mSharedPreferences.getString("preuser", mContext
				.getString(R.string.preuser));
	}

	public void setPreuser(String preuser) {
		mSharedPreferences.edit().putString("preuser", preuser).commit();
	}

	public String getUser() {
		return mSharedPreferences.getString("user", mContext
				.getString(R.string.user));
	}

	public void setUser(String user) {
		mSharedPreferences.edit().putString("user", user).commit();
	}

	public String getPassword() {
		return mSharedPreferences.getString("password", mContext
				.getString(R.string.password));
	}

	public void setPassword(String password) {
		mSharedPreferences.edit().putString("password", password).commit();
	}

	public int getFontsize() {
		// The resource text is parsed with Integer.parseInt on each call, so it must hold a
		// decimal integer; getInt throws ClassCastException if a non-int value is stored under
		// this key.
		return mSharedPreferences.getInt(
				mPapername + "_" + "fontsize",
				Integer.parseInt(mContext.getString(R.string.fontsize)));
	}

	public void setFontsize(int fontsize) {
		mSharedPreferences.edit().putInt(mPapername + "_" + "fontsize",
				fontsize).commit();
	}

	public boolean isPicLoad() {
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other resource
		// text makes the default false.
		return mSharedPreferences.getBoolean(
				mPapername + "_" + "picLoad", Boolean
						.parseBoolean(mContext.getString(R.string.picLoad)));
	}

	public void setPicLoad(boolean picLoad) {
		mSharedPreferences.edit().putBoolean(mPapername + "_" + "picLoad",
				picLoad).commit();
	}

	public boolean isPicShow() {
		return mSharedPreferences.getBoolean(
				mPapername + "_" + "picShow", Boolean
						.parseBoolean(mContext.getString(R.string.picShow)));
	}

	public void setPicShow(boolean picShow) {
		mSharedPreferences.edit().putBoolean(mPapername + "_" + "picShow",
				picShow).commit();
	}

	public boolean isAutoDownload() {
		return mSharedPreferences.getBoolean(
				mPapername + "_" + "autoDownload", Boolean
						.parseBoolean(mContext.getString(R.string.autoDownload)));
	}

	public void setAutoDownload(boolean autoDownload) {
		mSharedPreferences.edit().putBoolean(mPapername + "_" + "autoDownload",
				autoDownload).commit();
	}

	public String getAutoType() {
		return mSharedPreferences.getString(
				mPapername + "_" + "autoType", 
				mContext.getString(R.string.autoType));
	}

	public void setAutoType(String autoType) {
		mSharedPreferences.edit().putString(mPapername + "_" + "autoType",
				autoType).commit();
	}

	public String getAutoTime() {
		// SyncAlarmSet.set reads this as a two-digit hour, one separator, then minutes, e.g.
		// "07:30".
		return mSharedPreferences.getString(
				mPapername + "_" + "autoTime", 
				mContext.getString(R.string.autoTime));
	}

	public void setAutoTime(String autoTime) {
		mSharedPreferences.edit().putString(mPapername + "_" + "autoTime",
				autoTime).commit();
	}

	public String getContentUpdate() {
		return mSharedPreferences.getString(
				mPapername + "_" + "contentUpdate", 
				mContext.getString(R.string.contentUpdate));
	}

	public void setContentUpdate(String contentUpdate) {
		mSharedPreferences.edit().putString(mPapername + "_" + "contentUpdate",
				contentUpdate).commit();
	}

	public int getCurrentDown() {
		// Per-paper counter whose default is a fixed 0, not a resource value.
		return mSharedPreferences.getInt(
				mPapername + "_" + "currentDown", 
				0);
	}

	public void setCurrentDown(int currentDown) {
		mSharedPreferences.edit().putInt(mPapername + "_" + "currentDown",
				currentDown).commit();
	}

	public int getTotalDown() {
		// Unprefixed, so one total serves all papers, while currentDown is kept per paper.
		return mSharedPreferences.getInt(
				"totalDown", 
				0);
	}

	public void setTotalDown(int totalDown) {
		mSharedPreferences.edit().putInt("totalDown", 
				totalDown).commit();
	}

	public String getRemKeyCode() {
		// Defaults to an empty string, as do the keyCode, curKeyCode, dateInfo and encryptKey
		// getters.
		return mSharedPreferences.getString(mPapername + "_" + "remKeyCode"
				, "");
	}

	public void setRemKeyCode(String remKeyCode) {
		mSharedPreferences.edit().
			putString(mPapername + "_" + "remKeyCode", remKeyCode).
			commit();
	}

	public String getKeyCode() {
		return mSharedPreferences.getString(mPapername + "_" + "keyCode"
				, "");
	}

	public void setKeyCode(String keyCode) {
		mSharedPreferences.edit().
			putString(mPapername + "_" + "keyCode", keyCode).
			commit();
	}

	public String getCurKeyCode() {
		return mSharedPreferences.getString(mPapername + "_" + "curKeyCode"
				, "");
	}

	public void setCurKeyCode(String curKeyCode) {
		mSharedPreferences.edit().
			putString(mPapername + "_" + "curKeyCode", curKeyCode).
			commit();
	}

	public int getTotalFiles() {
		// totalFiles and handledFiles default to 0, are kept per paper and are not cleared by
		// reset.
		return mSharedPreferences.getInt(mPapername + "_" + "totalFiles"
				, 0);
	}

	public void setTotalFiles(int totalFiles) {
		mSharedPreferences.edit().
			putInt(mPapername + "_" + "totalFiles", totalFiles).
			commit();
	}

	public int getHandledFiles() {
		return mSharedPreferences.getInt(mPapername + "_" + "handledFiles"
				, 0);
	}

	public void setHandledFiles(int handledFiles) {
		mSharedPreferences.edit().
			putInt(mPapername + "_" + "handledFiles", handledFiles).
			commit();
	}

	public String getDateInfo() {
		return mSharedPreferences.getString(mPapername + "_" + "dateInfo"
				, "");
	}

	public void setDateInfo(String dateInfo) {
		mSharedPreferences.edit().
			putString(mPapername + "_" + "dateInfo", dateInfo).
			commit();
	}

	public boolean isBAR() {
		// Stored under the lower-case suffix "bar".
		return mSharedPreferences.getBoolean(mPapername + "_" + "bar"
				, false);
	}

	public void setBAR(boolean bar) {
		mSharedPreferences.edit().
			putBoolean(mPapername + "_" + "bar", bar).
			commit();
	}

	public String getEncryptKey() {
		return mSharedPreferences.getString(mPapername + "_" + "encryptKey", "");
	}

	public void setEncryptKey(String encryptKey) {
		mSharedPreferences.edit().
			putString(mPapername + "_" + "encryptKey", encryptKey).
			commit();
	}

	/**
	 * One editor and one commit, so all removals land together. psn, key codes, file counts,
	 * dateInfo, bar, encryptKey and the unprefixed account keys stay. Because totalDown is
	 * unprefixed, resetting one paper clears the shared total for all papers.
	 */
	public void reset() {
		mSharedPreferences.edit()
				.remove(mPapername + "_" + "fontsize")
				.remove(mPapername + "_" + "picLoad")
				.remove(mPapername + "_" + "picShow")
				.remove(mPapername + "_" + "autoDownload")
				.remove(mPapername + "_" + "autoType")
				.remove(mPapername + "_" + "autoTime")
				.remove(mPapername + "_" + "contentUpdate")
				.remove(mPapername + "_" + "currentDown")
				.remove("totalDown")
				.commit();
	}
}
