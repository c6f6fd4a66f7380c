/*
 * Downloads the content of a paper's current issue and reports progress to whichever Activity is
 * bound. getInstance keeps one manager per paper name in a static map. startSync starts a worker
 * thread, and a shared static slot lets only one paper download at a time. The worker calls sync,
 * which may refresh stored server host addresses, validates or obtains a key code from the account
 * server, then rebuilds or resumes the local topic catalog and fetches each checked content file
 * through loadArticleContent into the DbAdapter. Status text, progress and toasts are posted
 * through a Handler and reach only an activity registered with bindActivityForPrompt, while
 * loadWapArticle reuses the same parse-and-store path to fetch a single article on demand.
 */
package com.tortador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** 
 * 下载管理器
 */
public class SyncManager {
	/**
	 * One manager per paper name; entries live until destroy closes their adapters and empties the
	 * map.
	 */
	private static Map<String, SyncManager> instances = new HashMap<String, SyncManager>();
	/** 当前下载的期刊名称 */
	private static final AtomicReference<String> runningPaper = new AtomicReference<String>();
	
	/** 是否正在下载 */
	private boolean mRunning = false;
	/** 是否要停止下载 */
	private boolean mToStop = false;
	
	/** 要下载的文件总数 */
	private int mTotalFiles = 0;
	/** 已经下载的文件数 */
	private int mHandledFiles = 0;
	
	/** 下载任务的文字状态，用于显示在主页面上 */
	private String mSyncStatus;
	/** 下载错误异常。如果非空，则表示下载出错退出，并可单击主页面的下载文字状态框，以进一步查看该异常的详细信息 */
	private Exception mSyncException;
	
	/**
	 * When null, the show* methods post nothing and showMessage also skips its pause, so a worker
	 * runs faster with no activity bound.
	 */
	private Activity mActivityForPrompt;
	private Context mContext;
	private DbAdapter mDbAdapter;
	private SysParam mSysParam;
	private PaperParam mPaperParam;
	/**
	 * Serial number used to derive the content directory and sent with read-record uploads; taken
	 * from the paper's Psn after authentication.
	 */
	private String mSn;
	private String mIMEI;
	private Toast mToast;
	/**
	 * Smaller of the two display dimensions, so it does not depend on orientation: a 1080x1920
	 * display gives 1080. It is passed to every picture download.
	 */
	private int mScreenWidth;
	/** 为null表明没有消息；否则为最近要显示的消息 */
	private String mToastMessage;
	
	/**
	 * A no-argument Handler is tied to the Looper of the constructing thread, so the first
	 * getInstance call for a paper must come from a thread with a looper (normally the main
	 * thread) for the posted UI updates to run.
	 */
	private Handler handler = new Handler();
	
	/** 销毁所有的实例 */
	public static void destroy() {
		// Each adapter was opened in the constructor; closing them before clearing lets the next
		// getInstance open fresh ones.
		for (SyncManager sm : instances.values()) {
			sm.mDbAdapter.close();
		}
		instances.clear();
	}
	
	/** 根据期刊名获取下载管理器实例，如果没有该实例，将会创建一个 */
	public static SyncManager getInstance(Context context, String papername) {
		SyncManager instance;
		// The context is used only when an instance is first created; on later lookups it is
		// ignored.
		if (instances.containsKey(papername)) {
			instance = instances.get(papername);
		} else {
			instance = new SyncManager(context);
			instances.put(papername, instance);
		}
		return instance;
	}

	public static SyncManager getInstance(Context context) {
		// Resolves the paper name from the current SysParam settings and uses it as the map key.
		String papername		= new SysParam(context).getPapername();
		return getInstance(context, papername);
	}
	

	/** 
	 * 创建该类的实例。注意，每种期刊只能创建一个实例
	 * 
	 * @param context 一个上下文对象 
	 */
	private SyncManager(Context context) {
		mContext		= context;
		mSysParam 		= new SysParam(mContext);
		// Paper settings come from SysParam's current paper, not from the name passed to
		// getInstance, which only selects the map key.
		mPaperParam 	= mSysParam.getPaperParam();
		mDbAdapter 		= new DbAdapter(context, mPaperParam.getPapername());
		// The adapter stays open for the life of the instance; only destroy closes it.
		mDbAdapter.open();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is sent with the account query and the read-record upload.
		mIMEI 			= tm.getDeviceId();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenWidth = Math.min(display.getWidth(), display.getHeight());
	}
	
	/**
	 * 开始下载最新期
	 */
	public void startSync() {
		// A fresh run: sync may refresh server hosts and shows account messages from the server.
		startSync(false);
	}

	/**
	 * 开始下载
	 * 
	 * @param continued 是否按照继续下载来，取决于用户是否选择了上次中断的下载，
	 * 						或者确认了要连续下载几个周期新刊
	 */
	public void startSync(final boolean continued) {
		// Acts as a toggle: calling again while a run or wait is active only asks it to stop,
		// which takes effect at the next mToStop check.
		if (mRunning) {
			mToStop 		= true;
		} else {
			mRunning 		= true;
			mToStop 		= false;
			// Any non-null title means another paper holds the slot, so a helper thread polls
			// until the slot is free and then retries.
			if (!runningPaper.compareAndSet(null, mPaperParam.getPapertitle())) {	//有其它期刊正在下载，阻塞等待
				new Thread() {
					public void run() {
						// Each round shows a waiting toast and sleeps 2 s; showMessage itself
						// sleeps 2000 ms when an activity is bound, so one poll takes about 4 s in
						// that case.
						while (runningPaper.get() != null) {
							if (mToStop) {
								mRunning = false;
								showSyncEnd();
								return;
							}
							showMessage(mContext.getString(R.string.syncWaiting), 2000);
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						// mRunning is cleared before the recursive call so that call takes the
						// start branch instead of treating itself as a stop request.
						mRunning = false;
						startSync(continued);
					}
				}.start();
			} else {
				new Thread() {
					public void run() {
						try {
							// Keeps the CPU and screen awake for the whole download; released as
							// the last step of the finally block.
							SyncWakeLock.acquireCpuWakeLock(mContext);
							SyncWakeLock.acquireScreenWakeLock(mContext);
							NetworkUtils.connect(mContext);
							mSyncStatus = mContext.getString(R.string.synchronizing);
							mSyncException = null;
							
							showSyncStart();
							// true means the issue finished. false without a stop means sync
							// handed off to the topic chooser or found nothing to download, and
							// the null status then clears the status line.
							if (sync(continued)) {
								mSyncStatus = mContext.getString(R.string.synchronizeSuccess);
							} else if (mToStop) {
								mSyncStatus = mContext.getString(R.string.stopSynchronizing);
							} else {
								mSyncStatus = null;
							}
						} catch (SyncException sex) {
							Log.e(mContext.getString(R.string.app_name), "sync error", sex);
							showError(sex.getMessage(), sex, 4000);
							mSyncStatus = mContext.getString(R.string.synchronizeFailure);
							mSyncException = sex;
							mSysParam.setConnectErrors(mSysParam.getConnectErrors() + 1);
						} catch (Exception ex) {
							Log.e(mContext.getString(R.string.app_name), "sync error", ex);
							showError(mContext.getString(R.string.syncError), ex, 4000);
							mSyncStatus = mContext.getString(R.string.synchronizeFailure);
							mSyncException = ex;
							mSysParam.setConnectErrors(mSysParam.getConnectErrors() + 1);
						} finally {
							// Order matters: showSyncEnd posts the final status before the slot is
							// released, which lets any waiting paper start; the counters are reset
							// so the next run starts from persisted values.
							NetworkUtils.disconnect();
							showSyncEnd();
							mRunning = false;
							mToStop = false;
							runningPaper.set(null);
							mTotalFiles = 0;
							mHandledFiles = 0;
							SyncWakeLock.release();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Runs the whole sync on the worker thread and returns true only when every file of the issue
	 * was visited (or a WAP catalog was built). It returns false on a stop request or hand-off,
	 * and throws to abort. mToStop is checked between steps, not during a request.
	 */
	private boolean sync(boolean continued) throws Exception {
		String lbs;
		if (!continued) {
			showMessage(mContext.getString(R.string.syncStart), 2000);
			//下载客户端参数
			if (mSysParam.getConnectErrors() >= mSysParam.getLBSStart()) {
				if (mSysParam.getConnectErrors() > mSysParam.getWapLBSStart()) {
					lbs 			= mSysParam.getDefaultLBS();
				} else {
					lbs 			= mSysParam.getRemLBS();
				}
				try {
					showMessage(mContext.getString(R.string.syncLbs), 2000);
					//获取客户端参数
					String crs		= Encrypt.randomNumber();
					String l_crs 	= Encrypt.keycode2URL(crs, crs);
					String l_crs_md5 = Encrypt.MD5(l_crs);
					String result	= NetworkUtils.requestString("http://" + lbs + "/iplist/iplist.php?&crs=" 
							+ Encrypt.encrypt(crs) + "&client=" + mPaperParam.getPapername() 
							+ "&group=" + mSysParam.getGroupname());
					String[] resultWords = result.split(";");
					// The contains check requires the expected token to be present, and the loop
					// below also rejects any other "rcrs:" entry that differs, so a reply carrying
					// two different tokens fails.
					if (!Arrays.asList(resultWords).contains("rcrs:" + l_crs_md5)) {
						throw new SyncException(mContext.getString(R.string.syncLbsRcrsError));
					}
					for (String word : resultWords) {
						if (word.startsWith("rcrs:")) {
							String rcrs = word.substring(5);
							if (!l_crs_md5.equals(rcrs)) {
								throw new SyncException(mContext.getString(R.string.syncLbsRcrsError));
							}
						} else if (word.startsWith("0:")) {
							// Entries prefixed "0:", "3:" and "4:" are decrypted with the same
							// challenge and stored as the remembered LBS, CS and AS hosts used by
							// later requests.
							mSysParam.setRemLBS(Encrypt.decryptIP(word.substring(2), crs));
						} else if (word.startsWith("1:") || word.startsWith("2:")) {
							//1:和2:的地址不使用
						} else if (word.startsWith("3:")) {
							mSysParam.setRemCS(Encrypt.decryptIP(word.substring(2), crs));
						} else if (word.startsWith("4:")) {
							mSysParam.setRemAS(Encrypt.decryptIP(word.substring(2), crs));
						}
					}
					
					// A successful refresh resets the counter, so following fresh runs skip this
					// step until errors build up again.
					mSysParam.setConnectErrors(0);
				} catch (Exception ex) {
					Log.e(mContext.getString(R.string.app_name), mContext.getString(R.string.syncLbsError), ex);
					showMessage(mContext.getString(R.string.syncLbsError), 2000);
					mSysParam.setConnectErrors(mSysParam.getConnectErrors() + 1);
				}
			}
		}
		
		if (mToStop) {
			return false;
		}
		
		String result;
		//判断当前密码包是否仍然有效（没有过期）
		boolean keyCodeValid 	= false;
		// The stored key code is checked only when non-empty, using its first 8 characters; the
		// server answer "1" means it is still usable.
		if (!"".equals(mPaperParam.getKeyCode())) {
			result 				= NetworkUtils.requestString("http://" + mSysParam.getRemAS() + "/as/downpath.php?&path=" 
					+ mPaperParam.getKeyCode().substring(0, 8));
			keyCodeValid 		= "1".equals(result);
		}
		
		//密码包仍然有效，则直接采用；否则尝试读取/as/downpath.php是否可用的结果
		String remKeyCode 		= null;// 服务器端key code
		// Precedence: a still-valid local key code, then a remembered server key code that differs
		// from it and is also accepted; otherwise remKeyCode stays null and the account query
		// below runs.
		if (keyCodeValid) {
			remKeyCode 			= mPaperParam.getKeyCode();
		} else if (!"".equals(mPaperParam.getRemKeyCode()) 
				&& !mPaperParam.getKeyCode().equals(mPaperParam.getRemKeyCode())) {
			result 				= NetworkUtils.requestString("http://" + mSysParam.getRemAS() + "/as/downpath.php?&path=" 
					+ mPaperParam.getRemKeyCode().substring(0, 8));
			if ("1".equals(result)) {
				remKeyCode 		= mPaperParam.getRemKeyCode();
			}
		}
				
		if (remKeyCode == null) {// 没有得到编码密码包
			//判断用户的合法性
			LinkedHashSet<String> sns = new LinkedHashSet<String>();	// 用户序列号
			if (mPaperParam.getPsn() != null && mPaperParam.getPsn().trim().length() != 0) { 
				sns.add(mPaperParam.getPsn());
			}
			if (mPaperParam.getGsn() != null && mPaperParam.getGsn().trim().length() != 0) {
				sns.add(mPaperParam.getGsn());
			}
			sns.add(mPaperParam.getXsn());
			//通过尝试多个序列号，来判断用户的合法性，而不是有一个非法即推出
			for (String sn : sns) {
				mSn = sn;
				result = NetworkUtils.requestString("http://" + mSysParam.getRemAS() + "/as/ashttp.php?&requesttype=query&sn=" 
						+ Encrypt.encryptSN(sn)	+ "&user=" + mPaperParam.getUser() 
						+ "&pswd=" + Encrypt.encryptPassword(mPaperParam.getPassword())
						+ "&imei=" + mIMEI + "&client=" + mPaperParam.getPapername() 
						+ "&group=" + mSysParam.getGroupname() + "&preuser=" + mPaperParam.getPreuser());
				// An "ACCE 0:" answer moves on to the next serial, except for Xsn, which is always
				// last, where the server text becomes the failure message.
				if (result.startsWith("ACCE 0:")) {
					if (sn.equals(mPaperParam.getXsn())) {
						throw new SyncException(result.substring(7));
					}
					continue;
				} else if (result.startsWith("ACCE 1:")) {
					// The remainder is split on ";": index 0 is a message shown only on fresh runs
					// and index 1 is the key code. "ACCE 1:" records the serial as Psn only, and
					// "ACCE 2:" records it as both Gsn and Psn.
					String[] resultWords = result.substring(7).split(";");
					if (!continued) {
						showMessage(resultWords[0], 4000);
					}
					remKeyCode 	= resultWords[1];
					mPaperParam.setPsn(sn);
				} else if (result.startsWith("ACCE 2:")) {
					String[] resultWords = result.substring(7).split(";");
					if (!continued) {
						showMessage(resultWords[0], 4000);
					}
					remKeyCode 	= resultWords[1];
					mPaperParam.setGsn(sn);
					mPaperParam.setPsn(sn);
				} else if (result.startsWith("ACCE SN:")) {
					// Here index 2 carries an encrypted serial that replaces the one queried and
					// is stored as both Gsn and Psn.
					String[] resultWords = result.substring(8).split(";");
					if (!continued) {
						showMessage(resultWords[0], 4000);
					}
					remKeyCode 	= resultWords[1];
					sn 			= Encrypt.decryptSN(resultWords[2]);
					mPaperParam.setGsn(sn);
					mPaperParam.setPsn(sn);
				} else {
					Log.e(mContext.getString(R.string.app_name), result);
					throw new SyncException(mContext.getString(R.string.syncASError));
				}
				// The first answer other than "ACCE 0:" ends the search; any unrecognised answer
				// has already thrown.
				break;//原程序已经过验证，不用理会其它的序列号
			}
			// Catches the server returning an empty key code.
			if (remKeyCode == null || remKeyCode.equals("")) {
				throw new SyncException(mContext.getString(R.string.syncASError));
			}
			// Remembered so a later run can reuse it through the second branch above without a new
			// account query.
			mPaperParam.setRemKeyCode(remKeyCode);
		}
		// After a query this is the serial just accepted; with a valid local key code it is the
		// Psn saved by an earlier run.
		mSn = mPaperParam.getPsn();
	
		if (mToStop) {
			return false;
		}
		
		// Derived from the key code and serial, and used as the directory segment of content URLs;
		// WAP URLs use only its first 12 characters.
		String m_crs = Encrypt.keycode2URL(remKeyCode, mSn);

		String client_path;
		// For example, group "g1" and paper "p" give "g1_p", and an empty group gives "p". The
		// same rule is repeated in loadWapArticle and loadArticleContent.
		if ("".equals(mSysParam.getGroupname())) {
			client_path = mPaperParam.getPapername();
		} else {
			client_path = mSysParam.getGroupname() + "_" + mPaperParam.getPapername();
		}

		//表明是续传上次的下载，则不要重新创建更新目录文件。续传但编码密码包无效，是相当于全新下载，下载最新期
		if (keyCodeValid) {
			// CurKeyCode is set when a non-WAP issue starts downloading and cleared when its file
			// loop finishes, so empty means no unfinished issue is pending.
			if ("".equals(mPaperParam.getCurKeyCode())) {
				//如果没有上半期，则需要下载
				if ("0".equals(mPaperParam.getContentUpdate()) && !mSysParam.isWapMode()) {
					mContext.startActivity(
							new Intent(mContext, SyncTopicsChooser.class)
							.putExtra("papername", mPaperParam.getPapername())
							.putExtra("papertitle", mPaperParam.getPapertitle())
							.putExtra("remKeyCode", remKeyCode)
							);
					return false;
				} else if ("1".equals(mPaperParam.getContentUpdate()) && !mSysParam.isWapMode()) {
					mDbAdapter.updateAllTopicsChecked(true);
					// An empty checked-file list means no topic has files to fetch.
					if (mDbAdapter.getCheckedFileIndexes().size() <= 0) {
						showMessage(mContext.getString(R.string.syncBeenSync), 2000);
						return false;
					}
					mTotalFiles = mPaperParam.getTotalFiles();
					mHandledFiles = 0;
				} else {
					showMessage(mContext.getString(R.string.syncBeenSync), 2000);
					return false;
				}
			} else {
				//若有上半期，则说明之前已经下载了半期，且当前是同一期，则接着该期的进度下载
				mTotalFiles 		= mPaperParam.getTotalFiles();
				mHandledFiles 		= mPaperParam.getHandledFiles();
			}
		} else {
			//如果是下载新的一位，写记录上传、清除本地数据、下载目录、下载手机阅读文件
			//先up记录再删除本地数据
			result					= mDbAdapter.getArticleReadRecords(); 
			if (result != null && result.length() > 0) {
				showMessage(mContext.getString(R.string.syncUploadReadRecord), 2000);
				
				String data 		= "&requesttype=infoupload&sn=" + Encrypt.encryptSN(mSn) 
						+ "&imei=" + mIMEI + "&client=" 
						+ mPaperParam.getPapername() + "&recordinfo=" + mPaperParam.getDateInfo() + ";" 
						+ result + "&group=" + mSysParam.getGroupname();
				result 				= NetworkUtils.postString("http://" + mSysParam.getRemAS() + "/as/infoupload.php", data);
				if (!"ACCE 1:INFO RECEIVED".equals(result)) {
					Log.e(mContext.getString(R.string.app_name), result);
					throw new SyncException(mContext.getString(R.string.syncUploadReadRecordError));
				}
			}
			
			//清除本地数据
			showMessage(mContext.getString(R.string.syncDeleteLocalData), 2000);
			// Removes database rows and every private file whose name starts with the paper name
			// and "_", which is how downloaded pictures are named.
			mDbAdapter.deleteAll();
			for (String file : mContext.fileList()) {
				if (file.startsWith(mPaperParam.getPapername() + "_")) {
					mContext.deleteFile(file);
				}
			}

			mPaperParam.setDateInfo("");
			showProgress(100, 0);
			mPaperParam.setCurrentDown(0);

			// The field is read once because another thread may clear it; TopicList is brought
			// forward with CLEAR_TOP unless it is already the bound activity.
			Activity activity = mActivityForPrompt;
			if (activity != null && !(activity instanceof TopicList)) {
				activity.startActivity(new Intent(activity, TopicList.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			
			if (mToStop) {
				return false;
			}
			showMessage(mContext.getString(R.string.syncDownloadTopicList), 2000);
			
			// WAP mode builds only the catalog. BF000.php lists "title;filename" entries separated
			// by "#", and each topic file lists its articles the same way. substring(2, length-1)
			// drops two leading characters and one trailing character of each reply.
			if (mSysParam.isWapMode()) {
				result = NetworkUtils.requestString("http://" + mSysParam.getRemAS() + "/epaper/" 
						+ client_path  + "/" + m_crs.substring(0, 12) + "/BF000.php").trim();
				result = result.substring(2, result.length() - 1);
				String[] paths = result.split("#");
				String du_days = "";
				// Topic "000" is created first with no articles in both modes; real topics are
				// numbered from "001", so i=0 gives "001" and its first article "001-001".
				mDbAdapter.createTopic("000", mContext.getString(R.string.upToDate), true, du_days, 0);
				for (int i = 0; i < paths.length; i++) {
					String topicIndex 	= new DecimalFormat("000").format(i + 1);
					String[] path 		= paths[i].split(";");
					String title 		= path[0];
					String filename 	= path[1];
					
					result = NetworkUtils.requestString("http://" + mSysParam.getRemAS() + "/epaper/" + client_path
							+ "/" + m_crs.substring(0, 12) + "/" + filename).trim();
					result 			= result.substring(2, result.length() - 1);
					String[] arts 	= result.split("#");
					mDbAdapter.createTopic(topicIndex, title, true, du_days, arts.length);
		
					for (int j = 0; j < arts.length; j++) {
						String articleIndex = topicIndex + "-" + new DecimalFormat("000").format(j + 1);
						String[] art 		= arts[j].split(";");
						title 	 			= art[0];
						mDbAdapter.createArticle(topicIndex, articleIndex, title);
					}
				}
				mPaperParam.setDateInfo("");
				mPaperParam.setBAR(false);
				// WAP content is stored unencrypted, so the key is fixed and counters are zeroed;
				// articles are fetched later, one at a time, by loadWapArticle.
				mPaperParam.setEncryptKey("00");//手机阅读无需解密
				mPaperParam.setTotalFiles(0);
				mPaperParam.setHandledFiles(0);
				showProgress(100, 0);
				showMessage(mContext.getString(R.string.syncEnd), 4000);
				//手机阅读加载数据结束，返回主页面
				return true;
			} else {
				result = NetworkUtils.requestString("http://" + mSysParam.getRemCS() + "/epaper/" + client_path
						+ "/" + m_crs  + "/AF000.NVF").trim();
				// The reply loses its last character and is split on "#"; at least 9 parts are
				// required. Parts 0, 5 and 6 are parallel semicolon lists per topic, part 1 is the
				// file count, 2 is date info, 3 is a "1" flag and 8 is the content decryption key.
				String[] parts  = result.substring(0, result.length() - 1).split("#");
				if (parts.length < 9) {
					Log.e(mContext.getString(R.string.app_name), "AF000.NVF");
					throw new SyncException(mContext.getString(R.string.syncFileError));
				}
				
				String[] topicNames = parts[0].split(";");
				String[] fileIndexes = parts[5].split(";");
				String[] articleCounts = parts[6].split(";");
	
				if (mToStop) {
					return false;
				}
				
				mDbAdapter.createTopic("000", mContext.getString(R.string.upToDate), true, "", 0);
				for (int i = 0; i < topicNames.length; i++) {
					String topicIndex 	= new DecimalFormat("000").format(i + 1);
					// Each topic stores its own file-index list, from which
					// DbAdapter.getCheckedFileIndexes later builds the set of files to fetch.
					int articleCount 	= Integer.parseInt(articleCounts[i]);
					mDbAdapter.createTopic(topicIndex, topicNames[i], true, fileIndexes[i], articleCount);
				}
				
				mTotalFiles = Integer.parseInt(parts[1]);
				mHandledFiles = 0;
				//记下刊期的信息
				mPaperParam.setDateInfo(parts[2]);
				mPaperParam.setBAR("1".equals(parts[3]));
				mPaperParam.setEncryptKey(parts[8]);
				// Saving the key code lets the next run's validity check take the resume path for
				// this issue.
				mPaperParam.setKeyCode(remKeyCode);
				mPaperParam.setTotalFiles(mTotalFiles);
				mPaperParam.setHandledFiles(mHandledFiles);
				showProgress(mTotalFiles, mHandledFiles);
				
				// Mode "0" lets the user pick topics in SyncTopicsChooser and returns false; modes
				// "1" and "2" set CurKeyCode to mark the issue as in progress before the file
				// loop.
				if ("0".equals(mPaperParam.getContentUpdate())) {
					//让用户选择下载的分类	
					mContext.startActivity(
							new Intent(mContext, SyncTopicsChooser.class)
							.putExtra("papername", mPaperParam.getPapername())
							.putExtra("papertitle", mPaperParam.getPapertitle())
							.putExtra("remKeyCode", remKeyCode)
							);
					return false;
				} else if ("1".equals(mPaperParam.getContentUpdate())) {
					//下载全部的分类
					mPaperParam.setCurKeyCode(remKeyCode);
				} else if ("2".equals(mPaperParam.getContentUpdate())) {
					String rcrs = Encrypt.randomNumber();
					result = NetworkUtils.requestString("http://" + mSysParam.getRemLBS() + "/epaperlist/rss.php?&rcs=" 
							+ Encrypt.encrypt(rcrs) + "&p1=" + mPaperParam.getPapername() + "&p2=" + Encrypt.encryptSN(mSn) 
							+ "&p3=" + mPaperParam.getUser() + "&p4=" + mPaperParam.getPassword() + "&p5=" + mSysParam.getGroupname() + "&preuser=" + mPaperParam.getPreuser());
					// The reply is split on "^" and its second part is a ";" list of topic indices
					// such as "001;003"; only those topics stay checked.
					parts 			= result.split("\\^");
					parts 			= parts[1].split(";");
					Set<String> downChannels = new HashSet<String>(Arrays.asList(parts));
					for (int i = 0; i < topicNames.length; i++) {
						String topicIndex = new DecimalFormat("000").format(i + 1);
						mDbAdapter.updateTopicChecked(topicIndex, downChannels.contains(topicIndex));
					}
					mPaperParam.setCurKeyCode(remKeyCode);
				} else {
					// Any other mode value aborts with that value in the message.
					throw new SyncException("Wrong content update type " + mPaperParam.getContentUpdate());
				}
			}
		}
		
		//根据当前是第几期取得当期的开始下载文件编号
		DecimalFormat df = new DecimalFormat("000");
		// Loaded once before the loop. Unchecked files are skipped but still count as handled, so
		// progress and resume points advance through every index.
		List<Integer> checkedFileIndexes = mDbAdapter.getCheckedFileIndexes();
		for (int i = mHandledFiles + 1; i <= mTotalFiles; i++) {
			// For 10 handled of 40 the text ends in "25%"; a zero pause keeps the loop from
			// slowing down.
			showMessage(mContext.getString(R.string.syncDownloading) + new DecimalFormat("0%").format(mHandledFiles / (double) mTotalFiles), 0);
			showProgress(mTotalFiles, mHandledFiles);
			
			if (mToStop) {
				return false;
			}
			
			if (checkedFileIndexes.contains(i)) {
				String url = "http://" + mSysParam.getRemCS() + "/epaper/" + client_path
						+ "/" + m_crs + "/" + "AF" + df.format(i) + ".NVF";
				loadArticleContent(url);
			}
			mHandledFiles = i;
			// Persisted after every index, so an interrupted run resumes right after the last file
			// visited.
			mPaperParam.setHandledFiles(mHandledFiles);
		}
		showProgress(mTotalFiles, mHandledFiles);
		//清空当期信息
		mPaperParam.setCurKeyCode("");
		showMessage(mContext.getString(R.string.syncEnd), 4000);
		return true;
	}
	
	/**
	 * synchronized, so concurrent callers are serialised. It returns true when the stored article
	 * is already valid or after downloading it, and false after a failure with the error status
	 * set. It neither takes the global slot nor acquires wake locks.
	 */
	public synchronized boolean loadWapArticle(String articleIndex) {
		if (mDbAdapter.isArticleValid(articleIndex)) {
			return true;
		}
		
		try {
			NetworkUtils.connect(mContext);
			mSyncStatus = mContext.getString(R.string.synchronizing);
			mSyncException = null;
			
			showSyncStart();
			String client_path;
			if ("".equals(mSysParam.getGroupname())) {
				client_path = mPaperParam.getPapername();
			} else {
				client_path = mSysParam.getGroupname() + "_" + mPaperParam.getPapername();
			}
	
			//判断是否需要抵消零
			if (articleIndex.substring(4, 5).equals("0")) {
				articleIndex = articleIndex.substring(0, 4) + articleIndex.substring(5);
			}
			// 下载文章网页并把它暂时存入列表中
			String url = "http://" + mSysParam.getRemAS() + "/epaper/" + client_path
					+ "/" + mPaperParam.getRemKeyCode().substring(0, 12)
					+ "/BF" + articleIndex.replace('-', '_') + ".php";
			
			loadArticleContent(url);
			// Clears the status line on success, whereas failures leave the failure status for
			// showSyncEnd to display.
			mSyncStatus = null;
			return true;
		} catch (SyncException sex) {
			Log.e(mContext.getString(R.string.app_name), "sync error", sex);
			showError(sex.getMessage(), sex, 4000);
			mSyncStatus = mContext.getString(R.string.synchronizeFailure);
			mSyncException = sex;
			mSysParam.setConnectErrors(mSysParam.getConnectErrors() + 1);
		} catch (Exception ex) {
			Log.e(mContext.getString(R.string.app_name), "sync error", ex);
			showError(mContext.getString(R.string.syncError), ex, 4000);
			mSyncStatus = mContext.getString(R.string.synchronizeFailure);
			mSyncException = ex;
			mSysParam.setConnectErrors(mSysParam.getConnectErrors() + 1);
		} finally {
			NetworkUtils.disconnect();
			showSyncEnd();
		}
		return false;
	}

	/**
	 * Records in a content file are separated by "^" and their fields by "#"; each non-blank
	 * record needs at least 9 fields, or the whole file fails with syncFileError. Non-WAP files
	 * are decrypted with the issue key first.
	 */
	private void loadArticleContent(String url) throws Exception {
		byte[] fileContentBytes 	= NetworkUtils.requestBytes(url);
		
		if (!mSysParam.isWapMode()) {
			fileContentBytes 		= Encrypt.decryptFileContent(fileContentBytes, mPaperParam.getEncryptKey());
		}
		
		String text 	= new String(fileContentBytes, "utf-8");
		
		String client_path;
		if ("".equals(mSysParam.getGroupname())) {
			client_path = mPaperParam.getPapername();
		} else {
			client_path = mSysParam.getGroupname() + "_" + mPaperParam.getPapername();
		}
		
		String[] articles = text.split("\\^");
		for (String article : articles) {
			if (article.trim().length() == 0) {
				continue;
			}
			String[] arts = article.split("#");
			if (arts.length < 9) {
				Log.e(mContext.getString(R.string.app_name), url);
				throw new SyncException(mContext.getString(R.string.syncFileError));
			}
			String articleIndex	= arts[0];
			// Re-inserts the zero removed by loadWapArticle: "001-12" becomes "001-012", whose
			// first three characters give topic "001".
			if (articleIndex.length() == 6) {
				articleIndex 	= articleIndex.substring(0, 4) + "0" + articleIndex.substring(4);
			}
			String topicIndex 	= articleIndex.substring(0, 3);
			String articleTitle = arts[1];
			String articleContent = arts[2];
			String articlePics 	= arts[3];
			String dateinfo 	= arts[4];
			String interaction	= arts[5];
			int articleSize		= Integer.parseInt(arts[6]);
			String essential	= arts[7];
			String relating 	= arts[8];
			
			// WAP records may carry a tenth field that replaces the paper's date info.
			if (mSysParam.isWapMode() && arts.length >= 10) {
				mPaperParam.setDateInfo(arts[9]);
			}
			
			// Picture names are joined into both the URL and the local file name "papername_pic",
			// so any name containing '/' or '\' aborts the file.
			if (mPaperParam.isPicLoad() && articlePics != null && articlePics.trim().length() != 0) {
				String[] pics = articlePics.split(";");
				for (String pic : pics) {
					if (!isPlainFileName(pic)) {
						Log.e(mContext.getString(R.string.app_name), url);
						throw new SyncException(mContext.getString(R.string.syncFileError));
					}
					String picUrl = "http://" + mSysParam.getRemCS() + "/epaper/" + client_path
							+ "/" + mPaperParam.getRemKeyCode() + "/" + pic;
					NetworkUtils.downloadPic(mPaperParam.getPapername() + "_" + pic, picUrl, mScreenWidth);
				}
			}
			//下载分类的广告图片
			String ad_filename = "ad_" + topicIndex + ".jpg"; 
			String adUrl = "http://" + mSysParam.getRemCS() + "/epaper/" + client_path
					+ "/" + mPaperParam.getRemKeyCode() + "/" + ad_filename;
			NetworkUtils.downloadPic(mPaperParam.getPapername() + "_" + ad_filename, adUrl, mScreenWidth);
			//保存文章
			long updatedArticles = mDbAdapter.updateArticle(articleIndex, articleTitle, articleContent, articlePics, dateinfo, interaction, articleSize, essential, relating);
			if (updatedArticles == 0) {
				mDbAdapter.createArticle(topicIndex, articleIndex, articleTitle, articleContent, articlePics, dateinfo, interaction, articleSize, essential, relating);
			}
		}
	}

	/** 文件名不能包含目录分隔符 */
	private static boolean isPlainFileName(String name) {
		// Rejects both forward and backward slashes so a name cannot add a directory level.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	public boolean isRunning() {
		return mRunning;
	}

	//-------------下面的是UI提示相关--------------------
	public void bindActivityForPrompt(final Activity activity) {
		// From now on the show* methods post to this activity; the current running or idle state
		// is shown immediately.
		mActivityForPrompt = activity;
		if (mRunning) {
			showSyncStart();
		} else {
			showSyncEnd();
		}
		
		TextView textViewSyncStatus = (TextView) activity.findViewById(R.id.SyncStatus);
		if (textViewSyncStatus != null) {
			textViewSyncStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the status opens SyncErrorBox only after a failed run: a
					// SyncException shows its message and other exceptions their toString.
					if (mSyncException != null) {
						String errorText 	= mSyncException instanceof SyncException 
								? mSyncException.getMessage() 
										: mSyncException.toString();
						mActivityForPrompt.startActivity(
								new Intent(mActivityForPrompt, SyncErrorBox.class)
								.putExtra("errorText", errorText)
							);
					}
				}
			});
		}
		
		ProgressBar syncProgressBar = (ProgressBar) activity.findViewById(R.id.SyncProgressBar);
		if (syncProgressBar != null) {
			// Starts the bar from persisted counts: with a maximum of 100, 12 handled and 40 total
			// it shows 30.
			if (mPaperParam.getTotalFiles() != 0) {
				syncProgressBar.setSecondaryProgress(
						syncProgressBar.getMax() * mPaperParam.getHandledFiles() / mPaperParam.getTotalFiles());
			} else {
				syncProgressBar.setSecondaryProgress(0);
			}
		}
	}
	
	public void unbindActivityForPrompt() {
		// showSyncEnd runs before the field is cleared, so the old activity still gets its final
		// state and any toast is cancelled.
		showSyncEnd();
		mActivityForPrompt = null;
	}
	
	/** 在子线程中执行，向UI界面发送显示下载开始的消息 */
	private void showSyncStart() {
		// Snapshotting the field keeps the posted runnable pointing at one activity even if
		// another thread rebinds meanwhile; the last toast message is replayed with no pause.
		final Activity activity = mActivityForPrompt;
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					TextView textViewSyncStatus = (TextView) activity.findViewById(R.id.SyncStatus);
					ProgressBar syncProgressIcon = (ProgressBar) activity.findViewById(R.id.SyncProgressIcon);
					if (textViewSyncStatus != null) {
						textViewSyncStatus.setText(mSyncStatus);
					}
					if (syncProgressIcon != null) {
						syncProgressIcon.setVisibility(View.VISIBLE);
					}
					if (activity instanceof SyncProgressListener) {
						((SyncProgressListener) activity).onSyncStart();
					}
				}
			});
			if (mToastMessage != null) {
				showMessage(mToastMessage, 0);
			}
		}
	}
	
	/** 在子线程中执行，向UI界面发送显示下载进度的消息 */
	private void showProgress(final int totalFiles, final int handledFiles) {
		// Counts are captured at post time; integer division means 12 of 40 on a bar with a
		// maximum of 100 yields 30.
		final Activity activity = mActivityForPrompt;
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressBar syncProgressBar = (ProgressBar) activity.findViewById(R.id.SyncProgressBar);
					if (syncProgressBar != null) {
						if (totalFiles != 0) {
							syncProgressBar.setSecondaryProgress(syncProgressBar.getMax() * handledFiles / totalFiles);
						} else {
							syncProgressBar.setSecondaryProgress(0);
						}
					}
					if (activity instanceof SyncProgressListener) {
						((SyncProgressListener) activity).onSyncProgress(totalFiles, handledFiles);
					}
				}
			});
		}
	}
	
	/** 在子线程中执行，向UI界面发送显示下载结束的消息 */
	private void showSyncEnd() {
		final Activity activity = mActivityForPrompt;
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					TextView textViewSyncStatus = (TextView) activity.findViewById(R.id.SyncStatus);
					ProgressBar syncProgressIcon = (ProgressBar) activity.findViewById(R.id.SyncProgressIcon);
					if (textViewSyncStatus != null) {
						textViewSyncStatus.setText(mSyncStatus);
					}
					if (syncProgressIcon != null) {
						syncProgressIcon.setVisibility(View.INVISIBLE);
					}
					if (activity instanceof SyncProgressListener) {
						((SyncProgressListener) activity).onSyncEnd();
					}
				}
			});
		}
		
		// Cancelling is posted even with no activity bound; setting mToast to null also ends the
		// repeater thread started in showMessage.
		final Toast toast = mToast;
		if (toast != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
					mToast = null;
					mToastMessage = null;
				}
			});
		}
	}
	
	/** 在子线程中执行，向UI界面发送显示下载停留一定时间的消息 */
	private void showMessage(final String message, int pauseTime) {
		// Stored even with no activity bound so that showSyncStart can replay it after a later
		// bind.
		mToastMessage = message;
		final Activity activity = mActivityForPrompt;
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The toast is created once; a helper thread re-shows it every 3 s until
					// mToast becomes null, keeping it visible past LENGTH_LONG. Later messages
					// only change its text.
					if (mToast == null) {
						mToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
						new Thread() {
							public void run() {
								while (true) {
									final Toast toast = mToast;
									if (toast == null) {
										break;
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												toast.cancel();
												toast.show();
											}
										});
										try {
											Thread.sleep(3000);
										} catch (InterruptedException e) {
										}
									}
								}
							}
						}.start();
					} else {
						mToast.setText(message);
					}
					if (activity instanceof SyncProgressListener) {
						((SyncProgressListener) activity).onSyncMessage(message);
					}
				}
			});
			try {
				// Sleeps on the calling thread, so a nonzero pause slows the worker only while an
				// activity is bound.
				Thread.sleep(pauseTime);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/** 在子线程中执行，向UI界面发送显示下载出现错误的消息 */
	private void showError(final String message, final Exception ex, int pauseTime) {
		// The toast and pause come first; listeners are then told about the error with the
		// original exception.
		showMessage(message, pauseTime);
		final Activity activity = mActivityForPrompt;
		if (activity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof SyncProgressListener) {
						((SyncProgressListener) activity).onSyncError(message, ex);
					}
				}
			});
		}
	}
}
