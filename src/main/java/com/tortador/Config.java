/*
 * Lets the user edit one paper's settings and keeps them in step with the stored PaperParam.
 * PaperParam values are copied into the default shared preferences before the preference XML is
 * inflated, so each preference opens showing the stored value. Each change listener writes the new
 * value back into PaperParam and refreshes the summary text. Changes to the auto-download flag,
 * type or time re-arm the sync alarm through saveAutoDownload. Network calls run on worker
 * threads, which reach the UI only by posting to mHandler. The time-picker and reset dialogs go
 * through showDialog, onCreateDialog and onPrepareDialog.
 */
package com.tortador;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;

public class Config extends PreferenceActivity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_AUTODOWNLOAD_TIMEPICKER = 0;
	private static final int DIALOG_CONFIRM_RESET = 1;

	/**
	 * Created on the UI thread in onCreate, so runnables posted from the worker threads below run
	 * where views and toasts may be touched.
	 */
	private Handler mHandler;

	private PaperParam mPaperParam;
	private SysParam mSysParam;
	private DbAdapter mDbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		mSysParam = new SysParam(this);
		mPaperParam = mSysParam.getPaperParam();
		// The adapter is opened here and closed in onDestroy; in this class only the reset dialog
		// uses it.
		mDbAdapter = new DbAdapter(this, mSysParam.getPapername());
		mDbAdapter.open();

		// Seeding the preferences before addPreferencesFromResource makes each widget inflate with
		// PaperParam's value instead of the XML default. The font size is stored as a string
		// because ListPreference values are strings, so 18 becomes "18". commit writes
		// synchronously, so the values exist before inflation.
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putString("preuser", mPaperParam.getPreuser())
				.putString("user", mPaperParam.getUser())
				.putString("password", mPaperParam.getPassword())
				.putString("xsn", mPaperParam.getXsn())
				.putString("fontsize", mPaperParam.getFontsize() + "")
				.putBoolean("picLoad", mPaperParam.isPicLoad())
				.putBoolean("picShow", mPaperParam.isPicShow())
				.putBoolean("autoDownload", mPaperParam.isAutoDownload())
				.putString("autoType", mPaperParam.getAutoType())
				.putString("autoTime", mPaperParam.getAutoTime())
				.putString("contentUpdate", mPaperParam.getContentUpdate())
				.commit();

		// Must come after the commit above, or the widgets would read stale or default values.
		addPreferencesFromResource(R.xml.preference);

		this.setTitle(mPaperParam.getPapertitle() + mPaperParam.getPsn() + " - " + getString(R.string.config));

		// useSN and useUserPassword exclude each other: checking one unchecks the other, while
		// unchecking leaves the other as it is. Returning true lets the new value be saved.
		CheckBoxPreference preUseSN = (CheckBoxPreference) findPreference("useSN");
		preUseSN.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					((CheckBoxPreference) findPreference("useUserPassword"))
							.setChecked(false);
				}
				return true;
			}
		});

		CheckBoxPreference preUseUserPassword = (CheckBoxPreference) findPreference("useUserPassword");
		preUseUserPassword.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					((CheckBoxPreference) findPreference("useSN")).setChecked(false);
				}
				return true;
			}
		});

		Preference prePreuser = findPreference("preuser");
		// Returning true only saves to shared preferences, so each listener also copies the value
		// into PaperParam and rebuilds the summary with the same prefix.
		prePreuser.setSummary("　　" + mPaperParam.getPreuser());
		prePreuser.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setPreuser(newValue + "");
				preference.setSummary("　　" + newValue);
				return true;
			}
		});

		Preference preUser = findPreference("user");
		preUser.setSummary("　　" + mPaperParam.getUser());
		preUser.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setUser(newValue + "");
				preference.setSummary("　　" + newValue);
				return true;
			}
		});

		Preference prePassword = findPreference("password");
		final PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
		// The summary shows the masked form from PasswordTransformationMethod, so the plain
		// password never appears in the list; it is masked again on every change.
		CharSequence passwordStar = passwordTransformationMethod.getTransformation(mPaperParam.getPassword(), null);
		prePassword.setSummary("　　" + passwordStar);
		prePassword.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setPassword(newValue + "");
				CharSequence passwordStar = passwordTransformationMethod.getTransformation(newValue + "", null);
				preference.setSummary("　　" + passwordStar);
				return true;
			}
		});

		Preference preXsn = findPreference("xsn");
		preXsn.setSummary("　　" + mPaperParam.getXsn());
		preXsn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setXsn(newValue + "");
				preference.setSummary("　　" + newValue);
				return true;
			}
		});

		ListPreference preFontsize = (ListPreference) findPreference("fontsize");
		// getEntry gives the display label for the value already stored, so the summary shows the
		// label rather than the raw value.
		preFontsize.setSummary(preFontsize.getEntry());
		preFontsize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// parseInt throws NumberFormatException if an entry value is not an integer.
				mPaperParam.setFontsize(Integer.parseInt(newValue + ""));
				ListPreference listPreference = (ListPreference) preference;
				// The change listener runs before the new value is saved, so getEntry would still
				// return the old label; the loop finds the new value's index in the entry values
				// and shows the label at that index.
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (newValue.equals(listPreference.getEntryValues()[i])) {
						listPreference.setSummary(listPreference.getEntries()[i]);
						break;
					}
				}
				return true;
			}
		});

		CheckBoxPreference prePicLoad = (CheckBoxPreference) findPreference("picLoad");
		prePicLoad.setDefaultValue(mPaperParam.isPicLoad());
		prePicLoad.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setPicLoad((Boolean) newValue);
				return true;
			}
		});

		CheckBoxPreference prePicShow = (CheckBoxPreference) findPreference("picShow");
		prePicShow.setDefaultValue(mPaperParam.isPicShow());
		prePicShow.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setPicShow((Boolean) newValue);
				return true;
			}
		});

		CheckBoxPreference preAutoDownload = (CheckBoxPreference) findPreference("autoDownload");
		preAutoDownload.setDefaultValue(mPaperParam.isAutoDownload());
		preAutoDownload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setAutoDownload((Boolean) newValue);
				// autoTime can be edited only when auto-download is on and the type is "0". This
				// is computed after PaperParam is updated, so it uses the new flag.
				findPreference("autoTime").setEnabled(mPaperParam.isAutoDownload() && "0".equals(mPaperParam.getAutoType()));
				saveAutoDownload();
				return true;
			}
		});

		ListPreference preAutoType = (ListPreference) findPreference("autoType");
		preAutoType.setSummary(preAutoType.getEntry());
		preAutoType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setAutoType(newValue + "");
				findPreference("autoTime").setEnabled(mPaperParam.isAutoDownload() && "0".equals(mPaperParam.getAutoType()));

				ListPreference listPreference = (ListPreference) preference;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (newValue.equals(listPreference.getEntryValues()[i])) {
						listPreference.setSummary(listPreference.getEntries()[i]);
						break;
					}
				}

				// For type "1" the time comes from the server on a worker thread, because network
				// calls must stay off the UI thread. The response is split on '^', and the first
				// four characters of field 1 become HH:mm, so a field of "0730" gives "07:30". Any
				// failure, such as a network error, a missing field or a field that is too short,
				// falls back to "06:06". The connection is closed in finally either way.
				if ("1".equals(mPaperParam.getAutoType())) {
					new Thread() {
						@Override
						public void run() {
							try {
								showToast(getString(R.string.gettingAutoTime));
								NetworkUtils.connect(Config.this);
								// A fresh value from Encrypt.randomNumber is sent, after passing
								// through Encrypt.encrypt, as the rcs parameter of each request.
								String rcs = Encrypt.randomNumber();
								String response = NetworkUtils.requestString("http://" + mSysParam.getRemLBS()
										+ "/epaperlist/autoupdate.php?&rcs=" + Encrypt.encrypt(rcs) + "&p1="
										+ mPaperParam.getPapername() + "&p2=" + Encrypt.encryptSN(mPaperParam.getPsn())
										+ "&p3=" + mSysParam.getGroupname()
								);
								String[] result = response.split("\\^");

								String autoTime = result[1].substring(0, 2) + ":" + result[1].substring(2, 4);
								mPaperParam.setAutoTime(autoTime);
							} catch (Exception e) {
								Log.e(getString(R.string.app_name), getString(R.string.errorGettingAutoTime), e);
								showToast(getString(R.string.errorGettingAutoTime));
								mPaperParam.setAutoTime("06:06");
							} finally {
								NetworkUtils.disconnect();
							}
							// Runs after both the success and the fallback paths, so the summary
							// and alarm always show whichever time was set.
							mHandler.post(new Runnable() {
								public void run() {
									findPreference("autoTime").setSummary(mPaperParam.getAutoTime());
									saveAutoDownload();
								}
							});
						}
					}.start();
				}
				return true;
			}
		});

		Preference preAutoTime = findPreference("autoTime");
		preAutoTime.setSummary(mPaperParam.getAutoTime());
		// Uses the same rule as the autoDownload and autoType listeners, so the initial state
		// matches them.
		preAutoTime.setEnabled(mPaperParam.isAutoDownload() && "0".equals(mPaperParam.getAutoType()));
		preAutoTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// showDialog builds the dialog once through onCreateDialog, then calls
				// onPrepareDialog before each showing.
				showDialog(DIALOG_AUTODOWNLOAD_TIMEPICKER);
				return true;
			}
		});

		ListPreference preContentUpdate = (ListPreference) findPreference("contentUpdate");
		preContentUpdate.setSummary(preContentUpdate.getEntry());
		preContentUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPaperParam.setContentUpdate(newValue + "");
				ListPreference listPreference = (ListPreference) preference;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (newValue.equals(listPreference.getEntryValues()[i])) {
						listPreference.setSummary(listPreference.getEntries()[i]);
						break;
					}
				}
				return true;
			}
		});

		Preference preCheckVer = findPreference("checkVer");
		preCheckVer.setSummary(getString(R.string.version) + " for " + getString(R.string.system));
		preCheckVer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Sends the group name, or the paper name when the group name is empty. A toast
				// shows field 1 of the '^'-split response only when that field exists; otherwise
				// nothing is shown.
				new Thread() {
					@Override
					public void run() {
						try {
							showToast(getString(R.string.checkingVer));
							NetworkUtils.connect(Config.this);
							String rcs = Encrypt.randomNumber();
							String response = NetworkUtils.requestString("http://" + mSysParam.getRemLBS()
									+ "/epaperlist/ver.php?&rcs=" + Encrypt.encrypt(rcs) + "&p1="
									+ ("".equals(mSysParam.getGroupname()) ? mSysParam.getPapername() : mSysParam.getGroupname())
									+ "&p2=" + getString(R.string.system) + "&p3=" + getString(R.string.version)
							);
							String[] result = response.split("\\^");
							if (result.length > 1) {
								showToast(result[1]);
							}
						} catch (Exception e) {
							Log.e(getString(R.string.app_name), getString(R.string.errorCheckingVer), e);
							showToast(getString(R.string.errorCheckingVer));
						} finally {
							NetworkUtils.disconnect();
						}
					}
				}.start();
				return true;
			}
		});

		Preference preReset = findPreference("reset");
		preReset.setSummary("");
		preReset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CONFIRM_RESET);
				return true;
			}
		});

		Preference preCurrentDown = findPreference("currentDown");
		// The counter is shown in thousands using integer division, so 12345 shows as "12k". A
		// click resets the counter to 0.
		preCurrentDown.setSummary((mPaperParam.getCurrentDown() / 1000) + "k" + getString(R.string.configResetDown));
		preCurrentDown.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mPaperParam.setCurrentDown(0);
				preference.setSummary("0k" + getString(R.string.configResetDown));
				return true;
			}
		});

		Preference preTotalDown = findPreference("totalDown");
		preTotalDown.setSummary((mPaperParam.getTotalDown() / 1000) + "k" + getString(R.string.configResetDown));
		preTotalDown.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mPaperParam.setTotalDown(0);
				preference.setSummary("0k" + getString(R.string.configResetDown));
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in onCreate.
		mDbAdapter.close();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_AUTODOWNLOAD_TIMEPICKER:
				dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// DecimalFormat("00") pads to two digits, so 7 and 5 become "07:05". This
						// keeps the shape that the parsing here and in onPrepareDialog relies on.
						mPaperParam.setAutoTime(
								new DecimalFormat("00").format(hourOfDay) + ":" +
										new DecimalFormat("00").format(minute)
						);
						findPreference("autoTime").setSummary(mPaperParam.getAutoTime());
						saveAutoDownload();
					}

				}, Integer.parseInt(mPaperParam.getAutoTime().substring(0, 2)),
						Integer.parseInt(mPaperParam.getAutoTime().substring(3)), true
				);
				dialog.setTitle(getResources().getString(R.string.configAutoTime));
				break;

			case DIALOG_CONFIRM_RESET:
				dialog = new AlertDialog.Builder(Config.this)
						.setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirmReset)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Reset removes every paper from the database, each private file,
								// all alarms and the default preferences. Only after that does it
								// open Cover with FLAG_ACTIVITY_CLEAR_TOP, which clears activities
								// stacked above an existing Cover in the task.
								mDbAdapter.deleteAllPapers();

								for (String file : fileList()) {
									deleteFile(file);
								}

								SyncAlarmSet.removeAll(Config.this);
								PreferenceManager.getDefaultSharedPreferences(Config.this)
										.edit()
										.clear()
										.commit();
								startActivity(new Intent(Config.this, Cover.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							// Cancel needs no action because the button dismisses the dialog
							// itself.
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				break;

			default:
				// Unknown ids return null, so no dialog is shown.
				dialog = null;
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_AUTODOWNLOAD_TIMEPICKER:
				// The dialog is built only once, and autoTime may have changed since then, for
				// example through the server fetch. Re-reading it before each showing keeps the
				// picker current.
				TimePickerDialog timePicker = (TimePickerDialog) dialog;
				timePicker.updateTime(Integer.parseInt(mPaperParam.getAutoTime().substring(0, 2)),
						Integer.parseInt(mPaperParam.getAutoTime().substring(3))
				);
				break;
		}
	}

	private void saveAutoDownload() {
		// Passes the paper name, time and on/off flag together. It is called after any of the
		// three changes.
		SyncAlarmSet.set(this, mPaperParam.getPapername(), mPaperParam.getAutoTime(), mPaperParam.isAutoDownload());
	}

	private void showToast(final String msg) {
		// Posting to mHandler lets the worker threads above call this method while the toast is
		// still shown on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(Config.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

}
