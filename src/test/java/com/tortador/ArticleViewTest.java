/*
 * Drives ArticleView under Robolectric against a paper database and a local test server, both made
 * fresh for each test. setUp writes the rows and the file a sync would leave. Each test opens the
 * view with an articleIndex extra and then checks the page's child views, the read records,
 * toasts, started intents and files. Work started off the main thread is awaited through
 * TestServer.waitUntil with a condition that shows the result, never asserted straight after a
 * click.
 */
package com.tortador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;

import paperserver.PaperServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {
	/**
	 * A new folder per test is the server's root: files written there are what it serves, and
	 * posts.log there records the requests it gets.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	/**
	 * The settings of the paper named daily; the tests change them to steer what the view shows.
	 */
	private PaperParam paper;
	private DbAdapter db;
	private PaperServer server;

	/** The paper as a sync leaves it: two articles of News, the first with two pictures, one stored. */
	@Before
	public void setUp() throws Exception {
		server = TestServer.start(folder.getRoot());
		app = RuntimeEnvironment.getApplication();
		// The title is also stored on SysParam because the view's title begins with it, as in
		// Daily News-News(1/2).
		paper = new SysParam(app).getPaperParam("daily", "Daily News");
		new SysParam(app).setPapertitle("Daily News");
		db = new DbAdapter(app, "daily").open();
		// Article codes are the topic code plus a number, 001-001 and 001-002 here.
		db.createTopic("001", "News", true, "1-1", 2);
		// Only p1.jpg gets a file below, stored with the paper name as prefix (daily_p1.jpg). That
		// leaves p2.jpg as the picture that must show the error image.
		db.createArticle("001", "001-001", "Rates", "<b>Rates</b> rise", "p1.jpg;p2.jpg", "2020-01-01", "", 10, "1", "");
		db.createArticle("001", "001-002", "Jobs", "More jobs", "", "2020-01-01", "", 10, "1", "");
		TestServer.write(app.getFilesDir(), "daily_p1.jpg", "picture");
	}

	@After
	public void tearDown() {
		db.close();
		server.stop();
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the page is built when this
	 * returns.
	 */
	private ActivityController<ArticleView> open(String articleIndex) {
		Intent intent = new Intent(app, ArticleView.class).putExtra("articleIndex", articleIndex);
		return Robolectric.buildActivity(ArticleView.class, intent).setup();
	}

	private static LinearLayout page(ArticleView view) {
		return (LinearLayout) view.findViewById(R.id.CurrentPageView);
	}

	/**
	 * The resource the drawable was made from tells the error picture apart from a loaded file.
	 */
	private static int resource(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheArticleTurnsPagesAndCountsReads() throws Exception {
		ActivityController<ArticleView> controller = open("001-001");
		ArticleView view = controller.get();
		TestServer.waitUntil(() -> true);
		assertEquals("Daily News-News(1/2)", view.getTitle().toString());
		LinearLayout page = page(view);
		// focus holder, title, first picture, content, second picture, forms, divider, ad image
		assertEquals(8, page.getChildCount());
		assertEquals("Rates", ((TextView) page.getChildAt(1)).getText().toString());
		// These text sizes follow the paper's font size, as the check after the change to 26
		// shows.
		assertEquals(20f, ((TextView) page.getChildAt(1)).getTextSize(), 0);
		assertTrue(resource(page.getChildAt(2)) != R.drawable.picerror);
		assertEquals("Rates rise", ((TextView) page.getChildAt(3)).getText().toString());
		assertEquals(18f, ((TextView) page.getChildAt(3)).getTextSize(), 0);
		assertEquals(R.drawable.picerror, resource(page.getChildAt(4)));
		assertEquals(R.drawable.picerror, resource(page.getChildAt(7)));
		// Opening the first article marks only its own entry; the second stays 0,0 until it is
		// shown below.
		assertEquals("1,1;0,0;", db.getArticleReadRecords());

		// Runs main-looper work delayed by up to a second before NextImage is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.findViewById(R.id.NextImage).performClick();
		// Sixty drawn frames give the page turn time to finish before the title and read records
		// are checked.
		TestServer.drawFrames(view, 60);
		assertEquals("Daily News-News(2/2)", view.getTitle().toString());
		assertEquals("Jobs", ((TextView) page(view).getChildAt(1)).getText().toString());
		assertEquals("1,1;2,1;", db.getArticleReadRecords());

		// Settings changed meanwhile (in Config) are taken up on return.
		paper.setFontsize(26);
		paper.setPicShow(false);
		// A pause and a resume is how a return from Config reaches the view. The settings must be
		// reread there for the checks below to pass.
		controller.pause().resume();
		// Index 2 is the content here because the second article has no picture before its text.
		// The new size applies without reopening the article.
		assertEquals(26f, ((TextView) page(view).getChildAt(2)).getTextSize(), 0);
		assertEquals(4, page(view).getChildCount());
	}

	@Test
	public void burnAfterReadingBlanksTheArticleAndDeletesItsPictures() throws Exception {
		// Set before opening: burning happens on the opening alone, with no page turn or close.
		paper.setBAR(true);
		open("001-001");
		Cursor c = db.getArticleContent("001-001");
		assertEquals(app.getString(R.string.burnedTitle), c.getString(c.getColumnIndexOrThrow("article_title")));
		// Every character except the space becomes an asterisk, markup included: <b>Rates</b>
		// gives 12 and rise gives 4.
		assertEquals("************ ****", c.getString(c.getColumnIndexOrThrow("article_content")));
		c.close();
		// Only the stored picture can be deleted, since p2.jpg never had a file.
		assertFalse(app.getFileStreamPath("daily_p1.jpg").exists());
	}

	/**
	 * The submit button is the last child of each form.
	 */
	private static Button button(ViewGroup form) {
		return (Button) form.getChildAt(form.getChildCount() - 1);
	}

	@Test
	public void formsPostAnswersOrOpenAnSms() throws Exception {
		String url = "http://" + server.getAddress() + "/hd/vote.php";
		// The content holds four forms, each between @@/ and /@@. The first is a question with
		// choices posted to the local server, the second is aimed at port 1 on loopback so its
		// post fails, and the last two pick a number to send a text to.
		db.updateArticle("001-002", "Jobs", "Vote"
				+ "@@/" + url + "%%0;;Do you agree?%%1;;Yes::No%%3/@@"
				+ "@@/http://127.0.0.1:1/hd/vote.php%%3/@@"
				+ "@@/" + url + "%%200;;10086::10010%%203/@@"
				+ "@@/" + url + "%%220;;10086%%231/@@", "", "2020-01-01", "", 10, "1", "");
		ArticleView view = open("001-002").get();
		// Forms are found by the tag hd. The copy on the previous page stays invisible, so only
		// the current page's forms are live.
		LinearLayout forms = (LinearLayout) page(view).findViewWithTag("hd");
		assertEquals(View.VISIBLE, forms.getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.PreviousPageView).findViewWithTag("hd").getVisibility());
		// The four forms sit at indexes 1, 3, 5 and 7 of the container, in content order.
		LinearLayout vote = (LinearLayout) forms.getChildAt(1);
		assertEquals("Do you agree?", ((TextView) vote.getChildAt(0)).getText().toString());
		RadioGroup choices = (RadioGroup) vote.getChildAt(1);
		((RadioButton) choices.getChildAt(0)).setChecked(true);
		((EditText) vote.getChildAt(2)).setText("and more");
		button(vote).performClick();
		// The post runs off the main thread, so the test waits for a toast starting with Received
		// before checking it.
		TestServer.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Received"));
		// The reply carries the article index, the chosen answer and the typed text, joined by ;;.
		assertEquals("Received: 001-002;;Yes;;and more", ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "posts.log").toPath()))
				.startsWith("/hd/vote.php &p1=news&p2=daily&p3="));

		// Nothing listens on port 1, so the post fails and the error string is toasted.
		button((ViewGroup) forms.getChildAt(3)).performClick();
		TestServer.waitUntil(() -> app.getString(R.string.errorSubmittingHD).equals(ShadowToast.getTextOfLatestToast()));

		// This form opens the messaging app with the second number and the typed text as its body,
		// and the test checks no server request for it.
		LinearLayout sms = (LinearLayout) forms.getChildAt(5);
		((RadioButton) ((RadioGroup) sms.getChildAt(0)).getChildAt(1)).setChecked(true);
		((EditText) sms.getChildAt(1)).setText("hello");
		button(sms).performClick();
		// The intent is started asynchronously. peek leaves it queued, so the get that follows
		// still finds it.
		TestServer.waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:10010", intent.getDataString());
		assertEquals("hello", intent.getStringExtra("sms_body"));

		LinearLayout charged = (LinearLayout) forms.getChildAt(7);
		((RadioButton) ((RadioGroup) charged.getChildAt(0)).getChildAt(0)).setChecked(true);
		((EditText) charged.getChildAt(1)).setText("buy");
		button(charged).performClick();
		TestServer.waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
		intent = shadowOf(view).getNextStartedActivity();
		assertEquals("smsto:10086", intent.getDataString());
		String body = intent.getStringExtra("sms_body");
		// The charged form appends SMS and sixteen random digits to the text. The same suffix is
		// posted after the article index: substring(4) drops "buy " from "buy SMS…" to get it.
		assertTrue(body, body.matches("buy SMS\\d{16}"));
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "posts.log").toPath()))
				.contains("&s=001-002;;" + body.substring(4)));
	}

	@Test
	public void wapModeFetchesAnArticleWhenShownAndRefusesMalformedFiles() throws Exception {
		// In WAP mode the text is fetched when the article is shown. The path uses the first
		// twelve characters of the key code, and article 001-003 is asked for as BF001_03.php.
		new SysParam(app).setWapMode(true);
		paper.setRemKeyCode("1234567890123456");
		// Articles created with a title only stay invalid until a fetch fills them.
		db.createArticle("001", "001-003", "Later");
		db.createArticle("001", "001-004", "Broken");
		db.createArticle("001", "001-005", "Escape");
		String path = "epaper/news_daily/123456789012/";
		// Fields are # separated; the last one here is stored as the paper's date info.
		TestServer.write(folder.getRoot(), path + "BF001_03.php", "001-03#Later#Fetched text##2020-01-01##10#1##20261216");
		// Too few fields, so this file is refused.
		TestServer.write(folder.getRoot(), path + "BF001_04.php", "001-04#Broken#Too few");
		// The picture name here holds ../, and the test expects the load to fail and the article
		// to stay invalid.
		TestServer.write(folder.getRoot(), path + "BF001_05.php", "001-05#Escape#Text#../p.jpg#2020-01-01##10#1#001-003");

		ActivityController<ArticleView> controller = open("001-003");
		ArticleView view = controller.get();
		// More than the focus holder and the title means the fetched text has been added.
		TestServer.waitUntil(() -> page(view).getChildCount() > 2);
		assertEquals("Fetched text", ((TextView) page(view).getChildAt(2)).getText().toString());
		assertTrue(db.isArticleValid("001-003"));
		assertEquals("20261216", paper.getDateInfo());

		controller.pause();
		SyncManager syncManager = SyncManager.getInstance(app);
		// loadWapArticle returns false for each bad file and leaves the article invalid.
		assertFalse(syncManager.loadWapArticle("001-004"));
		assertFalse(syncManager.loadWapArticle("001-005"));
		assertFalse(db.isArticleValid("001-004"));
		assertFalse(db.isArticleValid("001-005"));
		controller.resume();
		// Tapping the sync status starts a screen whose errorText extra is the file error left by
		// the failed loads.
		view.findViewById(R.id.SyncStatus).performClick();
		assertEquals(app.getString(R.string.syncFileError), shadowOf(view).getNextStartedActivity().getStringExtra("errorText"));

		// Out of WAP mode, an article that was never fetched shows its title and no text.
		new SysParam(app).setWapMode(false);
		assertEquals("Broken", ((TextView) page(open("001-004").get()).getChildAt(1)).getText().toString());
	}
}
