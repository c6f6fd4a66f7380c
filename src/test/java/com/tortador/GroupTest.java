/*
 * Tests the group edition, which setUp selects before any activity is built. Cover hands on to
 * Group, and Group shows the saved paper list at once. It then replaces that list with the one
 * fetched from the local server and stores each paper's logo files. Menu items are clicked by id,
 * so the constants here must match the ids Group uses.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import paperserver.PaperServer;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	private static final int MENU_ITEM_PAPER_LIST = 1;
	private static final int MENU_ITEM_MY_PAPER_LIST = 2;
	private static final int MENU_ITEM_WAP_MODE = 3;
	/**
	 * Three papers, joined by ^, each as name;title;two logo files;a last field. The last field is
	 * 0 only for sports, the one paper the grid leaves out.
	 */
	private static final String PAPERS = "daily;Daily News;d1.png,d2.png;1^sports;Sports;s1.png,s2.png;0"
			+ "^weekly;Weekly;w1.png,w2.png;1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private SysParam sysParam;
	private PaperServer server;

	@Before
	public void setUp() throws Exception {
		// The server holds the list under group.news and three logo files. d1 has a 320 variant
		// and a plain one, d2 only a plain one, and no w logos exist.
		server = TestServer.start(folder.getRoot(), "server.properties", "group.news=" + PAPERS,
				"epaperlist/d1_320.png", "d1 at 320", "epaperlist/d1.png", "d1", "epaperlist/d2.png", "d2");
		app = RuntimeEnvironment.getApplication();
		sysParam = new SysParam(app);
		sysParam.setProductType("group");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The status view is hidden once the list fetch started in create has ended, which is what
	 * this waits for.
	 */
	private Group startGroup(Intent intent) throws Exception {
		Group group = Robolectric.buildActivity(Group.class, intent).setup().get();
		View status = group.findViewById(R.id.SyncStatus);
		TestServer.waitUntil(() -> status.getVisibility() == View.INVISIBLE);
		return group;
	}

	/**
	 * Builds one grid cell from the adapter: child 0 is the logo and child 1 the title.
	 */
	private static String title(GridView grid, int position) {
		LinearLayout item = (LinearLayout) grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.getChildAt(1)).getText().toString();
	}

	@Test
	public void coverHandsOnToGroupAndSyncOnlyWhenFresh() {
		// Only create() runs: in the group edition Cover finishes there and starts Group without
		// an action.
		Cover cover = Robolectric.buildActivity(Cover.class).create().get();
		assertTrue(cover.isFinishing());
		Intent next = shadowOf(cover).getNextStartedActivity();
		assertEquals(Group.class.getName(), next.getComponent().getClassName());
		assertNull(next.getAction());

		long time = System.currentTimeMillis();
		// A sync intent with a current time is passed on with its action and extras. One 11
		// seconds old loses the action, so Group opens without syncing.
		Intent sync = new Intent(Intent.ACTION_SYNC).putExtra("papername", "daily").putExtra("time", time);
		next = shadowOf(Robolectric.buildActivity(Cover.class, sync).create().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SYNC, next.getAction());
		assertEquals("daily", next.getStringExtra("papername"));
		assertEquals(time, next.getLongExtra("time", 0));

		sync = new Intent(Intent.ACTION_SYNC).putExtra("papername", "daily").putExtra("time", time - 11000);
		next = shadowOf(Robolectric.buildActivity(Cover.class, sync).create().get()).getNextStartedActivity();
		assertNull(next.getAction());
	}

	@Test
	public void showsSavedListThenSubscribedPapersFromTheLbs() throws Exception {
		// The saved list shows before the fetch ends, with the status and the progress icon
		// visible.
		sysParam.setPaperListData("00000^old;Old Paper;o1.png,o2.png;1");
		Group group = Robolectric.buildActivity(Group.class).setup().get();
		GridView grid = (GridView) group.findViewById(R.id.PaperGrid);
		assertEquals("Old Paper", title(grid, 0));
		assertEquals(View.VISIBLE, group.findViewById(R.id.SyncStatus).getVisibility());
		assertEquals(View.VISIBLE, group.findViewById(R.id.SyncProgressIcon).getVisibility());

		View status = group.findViewById(R.id.SyncStatus);
		TestServer.waitUntil(() -> status.getVisibility() == View.INVISIBLE);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Daily News", title(grid, 0));
		assertEquals("Weekly", title(grid, 1));
		// The whole fetched string ends the saved data, sports included. Logos are stored in app
		// files under their name with a leading underscore.
		assertTrue(sysParam.getPaperListData().endsWith(PAPERS));
		// The screen-width variant first, the plain name where it is missing, none where neither is.
		assertEquals("d1 at 320", TestServer.read(app, "_d1.png"));
		assertEquals("d2", TestServer.read(app, "_d2.png"));
		assertFalse(app.getFileStreamPath("_w1.png").exists());
		LinearLayout weekly = (LinearLayout) grid.getAdapter().getView(1, null, grid);
		// Weekly has no logo file, so its cell falls back to the app icon.
		assertEquals(R.drawable.icon, shadowOf(((ImageView) weekly.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refusalsAndDeadServerAreToastedAndKeepTheList() throws Exception {
		Group group = startGroup(null);
		// With a group name the server does not know, the fetch ends and the saved list stays as
		// it was.
		sysParam.setGroupname("none");
		shadowOf(group).clickMenuItem(MENU_ITEM_PAPER_LIST);
		View status = group.findViewById(R.id.SyncStatus);
		TestServer.waitUntil(() -> status.getVisibility() == View.INVISIBLE);
		assertTrue(sysParam.getPaperListData().endsWith(PAPERS));

		// The server refuses this request, and its message is toasted as it is.
		shadowOf(group).clickMenuItem(MENU_ITEM_MY_PAPER_LIST);
		TestServer.waitUntil(() -> "This serial number is not licensed".equals(ShadowToast.getTextOfLatestToast()));

		// With the server pointed at a closed port, the fetch fails with the generic error toast
		// and the grid keeps its two papers.
		TestServer.pointAt("127.0.0.1:1");
		shadowOf(group).clickMenuItem(MENU_ITEM_PAPER_LIST);
		TestServer.waitUntil(() -> app.getString(R.string.errorGettingPaperList).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, ((GridView) group.findViewById(R.id.PaperGrid)).getAdapter().getCount());
	}

	@Test
	public void wapModeItemTogglesModeAndCheck() throws Exception {
		Group group = startGroup(null);
		// onCreateOptionsMenu fills the menu. onPrepareOptionsMenu must run after each toggle for
		// the item's check icon to follow the mode.
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		shadowOf(group).clickMenuItem(MENU_ITEM_WAP_MODE);
		group.onPrepareOptionsMenu(menu);
		assertTrue(sysParam.isWapMode());
		assertEquals(R.drawable.btn_check_on, shadowOf(menu.findItem(MENU_ITEM_WAP_MODE).getIcon()).getCreatedFromResId());
		shadowOf(group).clickMenuItem(MENU_ITEM_WAP_MODE);
		group.onPrepareOptionsMenu(menu);
		assertFalse(sysParam.isWapMode());
		assertEquals(R.drawable.btn_check_off, shadowOf(menu.findItem(MENU_ITEM_WAP_MODE).getIcon()).getCreatedFromResId());
	}

	@Test
	public void tappingOrSyncingAPaperMakesItCurrentAndOpensItsTopics() throws Exception {
		Group group = startGroup(null);
		GridView grid = (GridView) group.findViewById(R.id.PaperGrid);
		// Tapping a cell makes that paper current, with its name, title and second logo
		// (underscore-prefixed even without a file), then opens TopicList.
		grid.performItemClick(null, 1, 1);
		assertEquals("weekly", sysParam.getPapername());
		assertEquals("Weekly", sysParam.getPapertitle());
		assertEquals("_w2.png", sysParam.getPaperlogo());
		assertEquals(TopicList.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());

		// A fresh sync intent makes the named paper current without a tap and passes ACTION_SYNC
		// on to TopicList.
		Intent sync = new Intent(Intent.ACTION_SYNC).putExtra("papername", "daily")
				.putExtra("time", System.currentTimeMillis());
		group = startGroup(sync);
		assertEquals("daily", sysParam.getPapername());
		assertEquals("_d2.png", sysParam.getPaperlogo());
		Intent topics = shadowOf(group).getNextStartedActivity();
		assertEquals(Intent.ACTION_SYNC, topics.getAction());

		// Creating TopicList with that intent starts the sync through the shared SyncManager. The
		// test waits for it to finish so no background work outlives the test.
		Robolectric.buildActivity(TopicList.class, topics).create();
		SyncManager syncManager = SyncManager.getInstance(app);
		assertTrue(syncManager.isRunning());
		TestServer.waitUntil(() -> !syncManager.isRunning());
	}
}
