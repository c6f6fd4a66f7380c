/*
 * Tests the Config preference screen by calling each preference's change and click listeners
 * directly. It then reads back the paper's settings, the summaries, the scheduled alarms and the
 * toasts. A local server made per test from a temporary folder serves server.properties with a
 * published download time and a version. The current paper is the one whose title setUp stores, so
 * the screen's title and every write belong to it.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import paperserver.PaperServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private PaperParam paper;
	private PaperServer server;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// time.daily is the published time for the paper daily, and 0630 comes back as 06:30.
		// version.android is what the version check reports.
		server = TestServer.start(folder.getRoot(), "server.properties", "time.daily=0630\nversion.android=1.0\n");
		app = RuntimeEnvironment.getApplication();
		new SysParam(app).setPapertitle("Daily News");
		// With no arguments, getPaperParam returns the current paper's settings, the ones Config
		// edits.
		paper = new SysParam(app).getPaperParam();
		// The shadow lists the alarms set through AlarmManager; the tests read the first one's
		// trigger time.
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * This calls the listener as a user change would and returns whether the change is accepted.
	 * The preference's own value is not set on this path, which is why useSN is checked by hand
	 * below.
	 */
	private static boolean change(Preference preference, Object value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private String toastAfter(Preference preference, int waitingText) throws Exception {
		click(preference);
		ShadowToast.reset();
		TestServer.waitUntil(() -> ShadowToast.shownToastCount() == 2);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void fieldsShowAndWriteBackThePapersSettings() {
		paper.setUser("bob");
		paper.setPassword("pw");
		paper.setFontsize(22);
		// Stored in the default shared preferences before the screen is built, so the checkbox
		// starts out checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useUserPassword", true).commit();
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		assertEquals("Daily News - " + app.getString(R.string.config), config.getTitle().toString());
		EditTextPreference user = (EditTextPreference) config.findPreference("user");
		assertEquals("bob", user.getText());
		// Summaries are indented by two ideographic spaces (U+3000). The password shows one bullet
		// per character: pw gives two, secret gives six.
		assertEquals("\u3000\u3000bob", user.getSummary().toString());
		assertEquals("\u3000\u3000\u2022\u2022", config.findPreference("password").getSummary().toString());
		assertEquals("Large", config.findPreference("fontsize").getSummary().toString());

		for (String key : new String[] { "preuser", "user", "xsn" }) {
			// Each text field accepts the change and writes it straight into the paper's settings.
			assertTrue(change(config.findPreference(key), key + "1"));
		}
		change(config.findPreference("password"), "secret");
		change(config.findPreference("fontsize"), "26");
		change(config.findPreference("contentUpdate"), "0");
		change(config.findPreference("picLoad"), false);
		change(config.findPreference("picShow"), false);
		assertEquals("preuser1", paper.getPreuser());
		assertEquals("user1", paper.getUser());
		assertEquals("xsn1", paper.getXsn());
		assertEquals("secret", paper.getPassword());
		assertEquals("\u3000\u3000\u2022\u2022\u2022\u2022\u2022\u2022", config.findPreference("password").getSummary().toString());
		assertEquals(26, paper.getFontsize());
		assertEquals("Extra large", config.findPreference("fontsize").getSummary().toString());
		assertEquals("0", paper.getContentUpdate());
		assertEquals("Topics I choose", config.findPreference("contentUpdate").getSummary().toString());
		assertFalse(paper.isPicLoad());
		assertFalse(paper.isPicShow());

		CheckBoxPreference useSN = (CheckBoxPreference) config.findPreference("useSN");
		CheckBoxPreference useUserPassword = (CheckBoxPreference) config.findPreference("useUserPassword");
		assertTrue(useUserPassword.isChecked());
		// useSN and useUserPassword exclude each other: turning one on clears the other.
		change(useSN, true);
		assertFalse(useUserPassword.isChecked());
		useSN.setChecked(true);
		change(useUserPassword, true);
		assertFalse(useSN.isChecked());
	}

	/**
	 * Formats the first alarm's trigger time in the default time zone as HH:mm, the form the
	 * autoTime summary uses.
	 */
	private String alarmTime() {
		return new SimpleDateFormat("HH:mm").format(new Date(alarms.getScheduledAlarms().get(0).getTriggerAtMs()));
	}

	@Test
	public void autoDownloadArmsTheAlarmAtAPickedOrPublishedTime() throws Exception {
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		Preference autoTime = config.findPreference("autoTime");
		// autoTime can be edited only while automatic download is on and the time is picked by
		// hand.
		assertFalse(autoTime.isEnabled());
		change(config.findPreference("autoDownload"), true);
		assertTrue(autoTime.isEnabled());
		// Turning download on arms an alarm at once, at 06:00 when no time has been picked.
		assertEquals("06:00", alarmTime());

		click(autoTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime and then the positive button is the dialog's OK path; 7 and 5 are saved as
		// 07:05, zero padded.
		picker.updateTime(7, 5);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("07:05", paper.getAutoTime());
		assertEquals("07:05", autoTime.getSummary().toString());
		assertEquals("07:05", alarmTime());

		// autoType 1 takes the time from the server. The field is disabled and its summary is
		// filled in only after the fetch, so the test waits for 06:30.
		change(config.findPreference("autoType"), "1");
		assertFalse(autoTime.isEnabled());
		TestServer.waitUntil(() -> "06:30".equals(String.valueOf(autoTime.getSummary())));
		assertEquals("06:30", alarmTime());

		// With the properties file emptied, the server has no time: the failure is toasted, and
		// the test expects 06:06 to be shown and armed instead.
		TestServer.write(folder.getRoot(), "server.properties", "");
		change(config.findPreference("autoType"), "1");
		TestServer.waitUntil(() -> "06:06".equals(String.valueOf(autoTime.getSummary())));
		assertEquals(app.getString(R.string.errorGettingAutoTime), ShadowToast.getTextOfLatestToast());
		assertEquals("06:06", alarmTime());

		// Turning download off cancels the alarm, leaving none scheduled.
		change(config.findPreference("autoDownload"), false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void checkVersionToastsTheServersMessageOrTheFailure() throws Exception {
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		Preference checkVer = config.findPreference("checkVer");
		// The server's version 1.0 is reported as the newest. Once the server is pointed at port 1
		// on loopback, the check fails with the error toast.
		assertEquals("Version 1.0 is the newest", toastAfter(checkVer, R.string.checkingVer));
		TestServer.pointAt("127.0.0.1:1");
		assertEquals(app.getString(R.string.errorCheckingVer), toastAfter(checkVer, R.string.checkingVer));
	}

	@Test
	public void trafficShowsWholeKilobytesAndTapResets() {
		// Counts are shown divided by 1000 with the rest dropped: 12999 gives 12k and 2000 gives
		// 2k.
		paper.setCurrentDown(12999);
		paper.setTotalDown(2000);
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		Preference currentDown = config.findPreference("currentDown");
		assertEquals("12k" + app.getString(R.string.configResetDown), currentDown.getSummary().toString());
		assertEquals("2k" + app.getString(R.string.configResetDown), config.findPreference("totalDown").getSummary().toString());
		// A tap zeroes that counter and refreshes its summary.
		click(currentDown);
		assertEquals(0, paper.getCurrentDown());
		assertEquals("0k" + app.getString(R.string.configResetDown), currentDown.getSummary().toString());
		click(config.findPreference("totalDown"));
		assertEquals(0, paper.getTotalDown());
	}

	/**
	 * Counts the topics offered for selection, to tell whether reset emptied the paper's database.
	 */
	private static int topics(DbAdapter db) {
		android.database.Cursor c = db.getAllTopicsForSelection();
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void resetAsksThenDeletesEverythingAndReturnsToTheCover() throws Exception {
		// A second paper, weekly, gets a topic, a stored file, an entry in the saved list and an
		// alarm, so reset can be seen to reach beyond the current paper.
		DbAdapter db = new DbAdapter(app, "weekly").open();
		db.createTopic("001", "News", true, "1-1", 1);
		TestServer.write(app.getFilesDir(), "weekly_p.jpg", "picture");
		new SysParam(app).setPaperListData("00000^weekly;Weekly;a,b;1");
		// This alarm belongs to a paper the saved list names.
		SyncAlarmSet.set(app, "weekly", "07:00", true);
		paper.setUser("bob");
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		// The current paper's alarm, which no saved list names.
		change(config.findPreference("autoDownload"), true);
		// Two alarms now, one per paper; reset must remove both.
		assertEquals(2, alarms.getScheduledAlarms().size());

		click(config.findPreference("reset"));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button leaves everything in place: the topic and the user name survive.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestServer.waitUntil(() -> true);
		assertEquals(1, topics(db));
		assertEquals("bob", paper.getUser());

		click(config.findPreference("reset"));
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming deletes every paper's rows, all app files, all alarms and the default shared
		// preferences. It then starts Cover with CLEAR_TOP, so the screens above it are closed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitUntil(() -> true);
		assertEquals(0, topics(db));
		assertEquals(0, app.fileList().length);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		Intent cover = shadowOf(config).getNextStartedActivity();
		assertEquals(Cover.class.getName(), cover.getComponent().getClassName());
		assertTrue((cover.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		db.close();
	}
}
