/*
 * Robolectric tests of paper syncs against a local PaperServer, whose licence check always answers
 * with a refusal. Each test starts the server on its own temporary folder through
 * TestServer.start, which aims all server addresses at it, and stops it afterwards. Work on the
 * sync's worker thread is awaited with TestServer.waitUntil. The tests cover the sync menu, the
 * refusal message, the address refresh chosen by the count of connect errors, the daily alarms and
 * the topic chooser.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import paperserver.PaperServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Id of the sync item in Cover's options menu, used both to click it and to look it up.
	 */
	private static final int MENU_ITEM_SYNC = 1;
	/**
	 * The text after "ACCE 0:" in PaperServer's refusal answer; the error box is expected to show
	 * only this part.
	 */
	private static final String REFUSAL = "This serial number is not licensed";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private SysParam sysParam;
	private PaperServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start(folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		sysParam = new SysParam(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String text(int id) {
		return app.getString(id);
	}

	/** Syncs the current paper with no screen bound (so without the messages' pauses). */
	private SyncManager syncToEnd() throws Exception {
		SyncManager syncManager = SyncManager.getInstance(app);
		syncManager.startSync();
		TestServer.waitUntil(() -> !syncManager.isRunning());
		return syncManager;
	}

	@Test
	public void menuStartsAndStopsTheSyncWhileAnotherPaperWaits() throws Exception {
		Cover cover = Robolectric.buildActivity(Cover.class).setup().get();
		// A separate RoboMenu, filled by onCreateOptionsMenu, lets the test call
		// onPrepareOptionsMenu and read the sync item's title and icon after each click.
		RoboMenu menu = new RoboMenu(cover);
		cover.onCreateOptionsMenu(menu);
		shadowOf(cover).clickMenuItem(MENU_ITEM_SYNC);
		// getInstance is expected to give the current paper's manager, here "daily"; after
		// setPapername("weekly") the same call gives a different one.
		SyncManager daily = SyncManager.getInstance(app);
		assertTrue(daily.isRunning());
		cover.onPrepareOptionsMenu(menu);
		assertEquals(text(R.string.stopSync), menu.findItem(MENU_ITEM_SYNC).getTitle());
		assertEquals(R.drawable.ic_menu_stop, shadowOf(menu.findItem(MENU_ITEM_SYNC).getIcon()).getCreatedFromResId());
		TextView status = (TextView) cover.findViewById(R.id.SyncStatus);
		TestServer.waitUntil(() -> text(R.string.synchronizing).equals(status.getText().toString()));
		assertEquals(View.VISIBLE, cover.findViewById(R.id.SyncProgressIcon).getVisibility());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		shadowOf(cover).clickMenuItem(MENU_ITEM_SYNC);
		// The worker lets the wake locks go last, after it leaves the running state.
		TestServer.waitUntil(() -> !daily.isRunning() && !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(text(R.string.stopSynchronizing), status.getText().toString());
		assertEquals(View.INVISIBLE, cover.findViewById(R.id.SyncProgressIcon).getVisibility());

		// Another paper's sync waits while this one runs, and goes on after it.
		shadowOf(cover).clickMenuItem(MENU_ITEM_SYNC);
		sysParam.setPapername("weekly");
		ActivityController<Cover> weeklyCover = Robolectric.buildActivity(Cover.class).setup();
		shadowOf(weeklyCover.get()).clickMenuItem(MENU_ITEM_SYNC);
		SyncManager weekly = SyncManager.getInstance(app);
		// The second manager is expected to wait while daily still runs, which the syncWaiting
		// toast shows.
		TestServer.waitUntil(() -> text(R.string.syncWaiting).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(daily.isRunning());
		weeklyCover.pause();
		TestServer.waitUntil(() -> !daily.isRunning() && !weekly.isRunning());
		// Two connect errors are expected once the restarted daily sync and the weekly sync have
		// both ended.
		assertEquals(2, sysParam.getConnectErrors());
	}

	@Test
	public void licenceRefusalEndsTheSyncAndItsReasonOpensInTheErrorBox() throws Exception {
		// The activity is only created, not started, so the sync runs to its end with no screen
		// showing; the screen must then show the failure when it starts and resumes.
		ActivityController<Cover> controller = Robolectric.buildActivity(Cover.class).create();
		syncToEnd();
		assertEquals(1, sysParam.getConnectErrors());
		Cover cover = controller.start().resume().get();
		TestServer.waitUntil(() -> true);
		TextView status = (TextView) cover.findViewById(R.id.SyncStatus);
		assertEquals(text(R.string.synchronizeFailure), status.getText().toString());

		// Tapping the failure status is expected to open SyncErrorBox. Building that activity from
		// the captured intent shows what it would display.
		status.performClick();
		Intent box = shadowOf(cover).getNextStartedActivity();
		assertEquals(SyncErrorBox.class.getName(), box.getComponent().getClassName());
		SyncErrorBox errorBox = Robolectric.buildActivity(SyncErrorBox.class, box).setup().get();
		TextView reason = (TextView) errorBox.findViewById(R.id.errorText);
		assertEquals(REFUSAL, reason.getText().toString());
		reason.performClick();
		assertTrue(errorBox.isFinishing());
	}

	@Test
	public void addressRefreshAfterConnectErrors() throws Exception {
		// Reached LBSStart: the LBS gives the addresses (this machine, on the default port).
		sysParam.setConnectErrors(3);
		syncToEnd();
		// PaperServer encodes only its IP into the answer, so each address comes back as the bare
		// host, without the port that pointAt had set.
		assertEquals("127.0.0.1", sysParam.getRemLBS());
		assertEquals("127.0.0.1", sysParam.getRemCS());
		assertEquals("127.0.0.1", sysParam.getRemAS());
		// The count is expected to go from 3 to 1 after a sync that reached the LBS and then met
		// the licence refusal.
		assertEquals(1, sysParam.getConnectErrors());

		// Past wapLBSStart the default LBS is asked instead.
		TestServer.pointAt("127.0.0.1:1");
		sysParam.setDefaultLBS(server.getAddress());
		sysParam.setConnectErrors(7);
		syncToEnd();
		assertEquals("127.0.0.1", sysParam.getRemAS());

		// An LBS that does not answer counts one error, and the sync goes on to the AS.
		TestServer.pointAt("127.0.0.1:1");
		// Only the AS goes back to the server; the LBS and CS stay on the silent port 1.
		sysParam.setRemAS(server.getAddress());
		sysParam.setConnectErrors(3);
		syncToEnd();
		assertEquals("127.0.0.1:1", sysParam.getRemLBS());
		// 3 becomes 5, one more than the silent LBS alone accounts for.
		assertEquals(5, sysParam.getConnectErrors());

		// An answer without the check word (a file served in the LBS's place) changes no address.
		TestServer.write(folder.getRoot(), "plain/iplist/iplist.php", "0:000000000000;3:000000000000;4:000000000000");
		TestServer.pointAt(server.getAddress());
		sysParam.setRemLBS(server.getAddress() + "/plain");
		sysParam.setConnectErrors(3);
		syncToEnd();
		// The AS keeps the host:port that pointAt gave it, not the bare host that an answer would
		// bring.
		assertEquals(server.getAddress(), sysParam.getRemAS());
		assertEquals(5, sysParam.getConnectErrors());
	}

	@Test
	public void dailyAlarmsAreSetCancelledAndRearmedOnBoot() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		// These are times two minutes before and after now. At 10:00, for example, "09:58" is
		// expected to fire tomorrow and "10:02" today, both within the next 24 hours.
		for (long offset : new long[] { -120000, 120000 }) {
			String time = new SimpleDateFormat("HH:mm").format(new Date(now + offset));
			SyncAlarmSet.set(app, "daily", time, true);
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
			assertEquals(time, new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs())));
		}
		SyncAlarmSet.set(app, "daily", "07:30", false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		sysParam.getPaperParam().setAutoDownload(true);
		sysParam.getPaperParam().setAutoTime("05:45");
		// After a boot, the receiver is expected to rearm alarms from the saved settings: the
		// current paper, daily, has auto download at 05:45 and gives one alarm.
		new SyncAlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("[05:45]", armedTimes(alarms));

		// Three papers have auto download on, yet only two alarms are expected, at daily's 05:45
		// and weekly's 21:15.
		sysParam.setPaperListData("00000^daily;Daily;a,b;1^sports;Sports;c,d;0^weekly;Weekly;e,f;1");
		for (String paper : new String[] { "daily", "sports", "weekly" }) {
			sysParam.getPaperParam(paper, paper).setAutoDownload(true);
		}
		sysParam.getPaperParam("weekly", "Weekly").setAutoTime("21:15");
		new SyncAlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("[05:45, 21:15]", armedTimes(alarms));
		SyncAlarmSet.removeAll(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** The scheduled alarms' times of day, "HH:mm", in order. */
	private String armedTimes(ShadowAlarmManager alarms) {
		// A TreeSet sorts the times and merges equal ones, so two alarms at the same minute would
		// show once; the tests pair this with a size check.
		Set<String> armed = new TreeSet<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			armed.add(new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs())));
		}
		return armed.toString();
	}

	@Test
	public void alarmWakesTheDeviceAndStartsThePapersSync() throws Exception {
		// An intent without a papername is expected to start nothing: only the second call's Cover
		// intent is found.
		new SyncAlarmReceiver().onReceive(app, new Intent());
		new SyncAlarmReceiver().onReceive(app, new Intent().putExtra("papername", "daily"));
		TestServer.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent fire = shadowOf(app).getNextStartedActivity();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Cover.class.getName(), fire.getComponent().getClassName());
		assertEquals(Intent.ACTION_SYNC, fire.getAction());
		assertEquals("daily", fire.getStringExtra("papername"));
		// The wake lock is expected to be held from the alarm until the sync it starts has ended.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Robolectric.buildActivity(Cover.class, fire).create();
		SyncManager syncManager = SyncManager.getInstance(app);
		assertTrue(syncManager.isRunning());
		TestServer.waitUntil(() -> !syncManager.isRunning() && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Reads each selectable topic's check in cursor order; column 2 is 1 when the topic is
	 * checked. Up to date is not among the rows, as the dialog's three items show.
	 */
	private boolean[] checks(DbAdapter db) {
		Cursor c = db.getAllTopicsForSelection();
		boolean[] checks = new boolean[c.getCount()];
		while (c.moveToNext()) {
			checks[c.getPosition()] = c.getInt(2) == 1;
		}
		c.close();
		return checks;
	}

	@Test
	public void topicChooserSavesChoicesAndSyncsAgainOrChangesNothing() throws Exception {
		DbAdapter db = new DbAdapter(app, "daily").open();
		db.createTopic("000", text(R.string.upToDate), true, "", 0);
		db.createTopic("001", "News", true, "1-2", 2);
		db.createTopic("002", "Sports", false, "3-3", 1);
		db.createTopic("003", "Arts", true, "4-4", 1);
		db.createArticle("003", "003-001", "Held", "content", "", "2026-01-01", "", 1, "1", "");
		PaperParam paper = sysParam.getPaperParam("daily", "Daily News");
		// Set to 5 so that a saved choice can be seen to reset it to 0.
		paper.setHandledFiles(5);
		// Only a saved choice is expected to store this key code as the paper's current key code.
		Intent intent = new Intent(app, SyncTopicsChooser.class).putExtra("papername", "daily")
				.putExtra("papertitle", "Daily News").putExtra("remKeyCode", "1234567890123456");

		// DialogInterface's button constants are all negative, so 0 here means cancelling the
		// dialog instead of pressing a button.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, 0 }) {
			SyncTopicsChooser chooser = Robolectric.buildActivity(SyncTopicsChooser.class, intent).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// Item 0, News, is toggled before each way out, so an unchanged result shows the
			// change was dropped.
			shadowOf(dialog).clickOnItem(0);
			if (button == 0) {
				dialog.cancel();
			} else {
				dialog.getButton(button).performClick();
			}
			TestServer.waitUntil(() -> true);
			assertTrue(chooser.isFinishing());
			assertEquals("[true, false, true]", java.util.Arrays.toString(checks(db)));
			assertEquals("", paper.getCurKeyCode());
		}

		SyncTopicsChooser chooser = Robolectric.buildActivity(SyncTopicsChooser.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Daily News - " + text(R.string.syncChooseTopics), shadowOf(dialog).getTitle().toString());
		assertEquals(3, dialog.getListView().getCount());
		assertEquals("News", dialog.getListView().getItemAtPosition(0));
		for (int item = 0; item < 3; item++) {
			shadowOf(dialog).clickOnItem(item);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitUntil(() -> true);
		assertTrue(chooser.isFinishing());
		// Arts already holds content, so it keeps its check.
		assertEquals("[false, true, true]", java.util.Arrays.toString(checks(db)));
		assertEquals("1234567890123456", paper.getCurKeyCode());
		// Saving is expected to reset the handled-file count from 5 to 0 and to start a new sync
		// of daily.
		assertEquals(0, paper.getHandledFiles());
		SyncManager syncManager = SyncManager.getInstance(app, "daily");
		assertTrue(syncManager.isRunning());
		TestServer.waitUntil(() -> !syncManager.isRunning());
		assertEquals(1, sysParam.getConnectErrors());
		db.close();
	}
}
