/*
 * Robolectric tests of TopicList and ArticleList over the "daily" database as a sync leaves it:
 * four topics, five articles, a title, an issue date and a logo file. Each test builds a screen,
 * reads its rows back through the adapters' cursors and drives clicks, keys and activity results
 * as the system would.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Application app;
	private SysParam sysParam;
	private DbAdapter db;

	/** The paper as a sync leaves it: topics, articles (one of News without content yet) and a logo. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SyncManager.destroy();
		sysParam = new SysParam(app);
		sysParam.setPapertitle("Daily News");
		sysParam.setPaperlogo("_d2.png");
		TestServer.write(app.getFilesDir(), "_d2.png", "logo");
		PaperParam paper = sysParam.getPaperParam();
		// Together with the title, this date gives the expected "Daily News-2026.12.15": the
		// yyyyMMdd date is shown as yyyy.MM.dd.
		paper.setDateInfo("20261215");
		// Only Rates gets today's date, and the other dated articles get 2020-01-01; the Up to
		// date row is expected to count 1.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		db = new DbAdapter(app, "daily").open();
		db.createTopic("000", app.getString(R.string.upToDate), true, "", 0);
		db.createTopic("001", "News", true, "1-1", 3);
		db.createTopic("002", "Empty", true, "2-2", 1);
		db.createTopic("003", "Sports", true, "3-3", 1);
		db.createArticle("001", "001-001", "Rates", "<b>Rates</b> rise", "p1.jpg;p2.jpg", today, "", 10, "3", "");
		db.createArticle("001", "001-002", "Old", "Old news", "", "2020-01-01", "", 10, "3", "");
		// Later and Waiting get only an index and a title. In normal mode the list is expected to
		// show News with 2 and to leave out Empty, whose one article is Waiting.
		db.createArticle("001", "001-003", "Later");
		db.createArticle("002", "002-001", "Waiting");
		db.createArticle("003", "003-001", "Cup", "Final", "", "2020-01-01", "", 10, "1", "");
		db.updateArticleRead("001-002");
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Reads one column of every adapter row, each item being a cursor moved to that row; a wrong
	 * column name throws.
	 */
	private static String[] rows(ListView list, String column) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			rows[i] = c.getString(c.getColumnIndexOrThrow(column));
		}
		return rows;
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void topicListShowsDatedTitleFixedTopicCountsAndOpensTopics() throws Exception {
		ActivityController<TopicList> controller = Robolectric.buildActivity(TopicList.class).setup();
		TopicList topics = controller.get();
		assertEquals("Daily News-2026.12.15", topics.getTitle().toString());
		ImageView logo = (ImageView) topics.findViewById(R.id.ImageViewLogo);
		assertNotEquals(R.drawable.pnp_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		ListView list = (ListView) topics.findViewById(android.R.id.list);
		assertEquals("[Up to date, News, Sports]", java.util.Arrays.toString(rows(list, "topic_name")));
		assertEquals("[1, 2, 1]", java.util.Arrays.toString(rows(list, "article_count")));

		// In wap mode all four topics are expected, with every article counted: News 3 and Empty
		// 1.
		sysParam.setWapMode(true);
		ListView wapList = (ListView) Robolectric.buildActivity(TopicList.class).setup().get().findViewById(android.R.id.list);
		assertEquals("[1, 3, 1, 1]", java.util.Arrays.toString(rows(wapList, "article_count")));
		sysParam.setWapMode(false);

		// Menu item 2 is expected to open Config. getNextStartedActivity takes each intent off the
		// queue, so the next call gets the topic's intent.
		shadowOf(topics).clickMenuItem(2);
		assertEquals(Config.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
		// Row 2 is Sports, whose index is "003".
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		Intent open = shadowOf(topics).getNextStartedActivity();
		assertEquals(ArticleList.class.getName(), open.getComponent().getClassName());
		assertEquals("003", open.getStringExtra("topicIndex"));

		// The screen is paused around receiveResult, as it would be behind a started screen; a
		// result naming "001" should select News, row 1.
		controller.pause();
		shadowOf(topics).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("topicIndex", "001"));
		controller.resume();
		assertEquals(1, list.getSelectedItemPosition());
	}

	@Test
	public void articleListLandsOnItsTopicAndTurnsToTheNeighbours() throws Exception {
		Intent intent = new Intent(app, ArticleList.class).putExtra("topicIndex", "001");
		ActivityController<ArticleList> controller = Robolectric.buildActivity(ArticleList.class, intent).setup();
		ArticleList articles = controller.get();
		// With a condition that holds at once, waitUntil only runs what the new screen posted to
		// the main thread.
		TestServer.waitUntil(() -> true);
		// The title is the paper title, the topic name and the topic's count, 2 as in the topic
		// list.
		assertEquals("Daily News-News(2)", articles.getTitle().toString());
		MultiPageHorizontalScroller scroller = (MultiPageHorizontalScroller) articles
				.findViewById(R.id.ArticleListViewsHorizontalScroller);
		// 320 is one width of Robolectric's default 320-pixel screen, and the same scroll is
		// expected again on Sports.
		assertEquals(320, scroller.getScrollX());
		ListView current = (ListView) scroller.getCurrentPageView();
		assertEquals("[Rates, Old]", java.util.Arrays.toString(rows(current, "article_title")));
		// Rates lists two pictures and is unread, while Old lists none and is read; the four icon
		// checks follow from this.
		assertEquals(R.drawable.photo_inco, icon(current.getChildAt(0), R.id.ArticleImage));
		assertEquals(R.drawable.checkbox_off_background, icon(current.getChildAt(0), R.id.ArticleReadImage));
		assertEquals(R.drawable.tv_icon3, icon(current.getChildAt(1), R.id.ArticleImage));
		assertEquals(R.drawable.checkbox_on_background, icon(current.getChildAt(1), R.id.ArticleReadImage));
		// No earlier topic with content; the next one with content is Sports.
		assertFalse(scroller.isPreviousPageValid());
		assertTrue(scroller.isNextPageValid());
		ProgressBar progress = (ProgressBar) articles.findViewById(R.id.SyncProgressBar);
		// 50 on News and 100 on Sports fit position over the two topics with content: 1 of 2, then
		// 2 of 2.
		assertEquals(50, progress.getProgress());

		// A scroll within 250 ms of the last one jumps instead of gliding (and is undone), so the
		// tap comes later, as a user's would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		articles.findViewById(R.id.NextImage).performClick();
		// 60 frames of 16 ms, about a second, let the smooth scroll finish.
		TestServer.drawFrames(articles, 60);
		assertEquals("Daily News-Sports(1)", articles.getTitle().toString());
		assertEquals(320, scroller.getScrollX());
		assertEquals(100, progress.getProgress());
		scroller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		TestServer.drawFrames(articles, 60);
		assertEquals("Daily News-News(2)", articles.getTitle().toString());

		current.performItemClick(current.getChildAt(1), 1, current.getItemIdAtPosition(1));
		Intent open = shadowOf(articles).getNextStartedActivity();
		assertEquals("001-002", open.getStringExtra("articleIndex"));
		controller.pause();
		// A result from another topic's article, "003-001", is expected to move the list to Sports
		// and to set this screen's own result to "003" for TopicList.
		shadowOf(articles).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("articleIndex", "003-001"));
		controller.resume();
		assertEquals("Daily News-Sports(1)", articles.getTitle().toString());
		assertEquals("003", shadowOf(articles).getResultIntent().getStringExtra("topicIndex"));
	}
}
