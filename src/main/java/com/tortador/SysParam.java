/*
 * Stores the app's settings in the default SharedPreferences. Each getter returns the stored value
 * or, when the key is absent, a default from string resources. Integer settings get their default
 * by parsing that resource text. Each setter writes one key and commits it synchronously. The wap
 * flag has no key of its own and is kept in the enterMode string. getPaperParam builds a new
 * PaperParam from a paper name and title, taken either from the arguments or from the stored
 * settings.
 */
package com.tortador;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SysParam {
	
	/**
	 * Variables
	 */
	private Context mContext;
	/**
	 * These are the process-wide default preferences, so a value written through one SysParam is
	 * visible to every other instance.
	 */
	private SharedPreferences mSharedPreferences;
	
	public SysParam(Context context){
		mContext=context;
		mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
	}

    public String getProductType() {
		return mSharedPreferences.getString("productType",mContext.getString(R.string.productType));
	}

	public void setProductType(String productType) {
		// commit() writes to storage before returning. Its success flag is ignored here and in
		// every setter below.
		mSharedPreferences.edit().putString("productType",productType).commit();
	}
	
	public String getEnterType() {
		return mSharedPreferences.getString("enterType",mContext.getString(R.string.enterType));
	}

	public void setEnterType(String enterType) {
		mSharedPreferences.edit().putString("enterType",enterType).commit();
	}
	
	public String getEnterMode(){
		return mSharedPreferences.getString("enterMode", mContext.getString(R.string.enterMode));
	}
	
	public void setEnterMode(String enterMode){
		mSharedPreferences.edit().putString("enterMode", enterMode).commit();
	}
	
	/**
	 * True only when enterMode is exactly "wap". Calling equals on the literal means a null mode
	 * gives false instead of throwing.
	 */
	public boolean isWapMode(){
		return "wap".equals(getEnterMode());
	}
	
	public void setWapMode(boolean wapMode){
		// Clearing the flag stores "down", so afterwards isWapMode reads false and getEnterMode
		// returns "down".
		setEnterMode(wapMode?"wap":"down");
	}
	
	public String getGroupname() {
		return mSharedPreferences.getString("groupname",mContext.getString(R.string.groupname));
	}

	public void setGroupname(String groupname) {
		mSharedPreferences.edit().putString("groupname",groupname).commit();
	}
	
	public String getPapername() {
		return mSharedPreferences.getString("papername",mContext.getString(R.string.papername));
	}

	public void setPapername(String papername) {
		mSharedPreferences.edit().putString("papername",papername).commit();
	}
	
	public String getPapertitle() {
		return mSharedPreferences.getString("papertitle",mContext.getString(R.string.papertitle));
	}

	public void setPapertitle(String papertitle) {
		mSharedPreferences.edit().putString("papertitle",papertitle).commit();
	}

	public String getPaperlogo() {
		// Unlike most settings, the logo and the paper list have no resource default.
		return mSharedPreferences.getString("paperlogo","");
	}

	public void setPaperlogo(String paperlogo) {
		mSharedPreferences.edit().putString("paperlogo",paperlogo).commit();
	}

	/**
	 * Returns a fresh PaperParam on every call, and nothing is cached in this class.
	 */
	public PaperParam getPaperParam(String papername,String papertitle){
		return new PaperParam(mContext,papername,papertitle);
	}
	
	/**
	 * Combines the stored paper name and title, each falling back to its resource default when
	 * unset.
	 */
	public PaperParam getPaperParam(){
		return getPaperParam(getPapername(),getPapertitle());
	}
	
	public String getPaperListData(){
		return mSharedPreferences.getString("paperListData","");
	}
	
	public void setPaperListData(String paperListData){
		mSharedPreferences.edit().putString("paperListData", paperListData).commit();
	}
	
	public String getRemCS() {
		return mSharedPreferences.getString("remCS",mContext.getString(R.string.remCS));
	}

	public void setRemCS(String remCS) {
		mSharedPreferences.edit().putString("remCS",remCS).commit();
	}

	public String getRemAS() {
		return mSharedPreferences.getString("remAS",mContext.getString(R.string.remAS));
	}

	public void setRemAS(String remAS) {
		mSharedPreferences.edit().putString("remAS",remAS).commit();
	}
	
	public String getRemLBS(){
		return mSharedPreferences.getString("remLBS", mContext.getString(R.string.remLBS));
	}
	
	public void setRemLBS(String remLBS){
		mSharedPreferences.edit().putString("remLBS", remLBS).commit();
	}
	
	public String getDefaultLBS(){
		return mSharedPreferences.getString("defaultLBS", mContext.getString(R.string.defaultLBS));
	}
	
	public void setDefaultLBS(String defaultLBS){
		mSharedPreferences.edit().putString("defaultLBS", defaultLBS).commit();
	}

	public int getLBSStart(){
		// Java evaluates arguments first, so the default resource is parsed on every call, even
		// when LBSStart is stored. If that resource text is not an integer, Integer.parseInt
		// throws NumberFormatException.
		return mSharedPreferences.getInt("LBSStart", Integer.parseInt(mContext.getString(R.string.LBSStart)));
	}
	
	public void setLBSStart(int lbsStart){
		// Stored with putInt, matching the getInt read above.
		mSharedPreferences.edit().putInt("LBSStart", lbsStart).commit();
	}

	public int getWapLBSStart(){
		return mSharedPreferences.getInt("wapLBSStart", Integer.parseInt(mContext.getString(R.string.wapLBSStart)));
	}
	
	public void setWapLBSStart(int wapLbsStart){
		mSharedPreferences.edit().putInt("wapLBSStart", wapLbsStart).commit();
	}
	
	public int getConnectErrors(){
		// Follows the same pattern: getInt falls back to the parsed connectErrors resource only
		// when no value has been stored.
		return mSharedPreferences.getInt("connectErrors", Integer.parseInt(mContext.getString(R.string.connectErrors)));
	}
	
	public void setConnectErrors(int connectErrors){
		mSharedPreferences.edit().putInt("connectErrors", connectErrors).commit();		
	}
	
	public int getNetworkTimeout(){
		return mSharedPreferences.getInt("networkTimeout", Integer.parseInt(mContext.getString(R.string.networkTimeout)));
	}
	
	public void setNetworkTimeout(int networkTimeout){
		mSharedPreferences.edit().putInt("networkTimeout", networkTimeout).commit();
	}
	
	public int getNetworkRetry(){
		// Like the other integer settings, networkRetry is read with getInt and written with
		// putInt under the same key.
		return mSharedPreferences.getInt("networkRetry", Integer.parseInt(mContext.getString(R.string.networkRetry)));
	}
	
	public void setNetworkRetry(int networkRetry){
		mSharedPreferences.edit().putInt("networkRetry", networkRetry).commit();
	}
	
}
