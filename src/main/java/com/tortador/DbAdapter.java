/*
 * Stores topics and articles for one paper in a shared SQLite file and answers the reader's
 * navigation, count and position queries over them. Every statement binds mPapername, so several
 * papers can share both tables without seeing each other's rows. open() must run before any data
 * method because it sets mDb, and close() releases the helper afterwards. Most reads count an
 * article only once its article_content is non-null, unless mSysParam.isWapMode() returns true.
 * prepareFixedTopic copies qualifying articles under topic index '000', and several queries
 * exclude that index so the copies are not counted twice.
 */
package com.tortador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbAdapter {
	/**
	 * One database file serves every paper; rows are told apart by the paper_name column, not by
	 * separate files.
	 */
	private static final String DATABASE_NAME = "pnp.db";
	/**
	 * Any change to this value makes onUpgrade drop and recreate both tables, so all stored
	 * topics, articles and read records are lost.
	 */
	private static final int DATABASE_VERSION = 12;
	/**
	 * isWapMode() is read each time a query string is built, so the content filter can change
	 * between two calls on the same adapter.
	 */
	private SysParam mSysParam;

	private DatabaseHelper mDbHelper;
	/**
	 * Null until open() runs; every data method dereferences it.
	 */
	private SQLiteDatabase mDb;

	private final Context mCtx;
	/**
	 * Assigned only in the constructor and bound into every where clause and insert, which ties
	 * one adapter to one paper.
	 */
	private String mPapername;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// topic_checked holds 0 or 1; file_index is text of the form from-to that
			// getCheckedFileIndexes splits on the dash; article_count is the expected total,
			// compared against the number of downloaded articles.
			db.execSQL("create table news_topics (" + "   _id integer primary key autoincrement," + "   paper_name text,"
					+ "   topic_index text," + "   topic_name text," + "   topic_checked integer,"
					+ "   file_index text," + "   article_count integer" + " )");
			// A null article_content marks an article that is not yet downloaded; read order and
			// read times start at 0; article_essential is compared as a number of days in
			// prepareFixedTopic.
			db.execSQL("create table news_articles (" + "   _id integer primary key autoincrement,"
					+ "   paper_name text," + "   topic_index text," + "   article_index text,"
					+ "   article_title text," + "   article_content text," + "   article_pics text,"
					+ "   article_read_order integer," + "   article_read_times integer,"
					+ "   article_dateinfo text," + "   article_interaction text," + "   article_size integer,"
					+ "   article_essential text," + "   article_relating text" + " )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both tables are dropped whatever oldVersion is; no data is carried over.
			db.execSQL("drop table if exists news_topics");
			db.execSQL("drop table if exists news_articles");
			onCreate(db);
		}
	}

	public DbAdapter(Context ctx, String papername) {
		mCtx = ctx;
		mPapername = papername;
		mSysParam = new SysParam(ctx);
	}

	/**
	 * getWritableDatabase creates or upgrades the schema on first use; returning this lets a
	 * caller write new DbAdapter(ctx, name).open().
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Requires a prior open(), because mDbHelper is only assigned there.
	 */
	public void close() {
		mDbHelper.close();
	}

	/*
	 * Text functions
	 */

	public synchronized long createTopic(String topicIndex, String topicName, boolean topicChecked, String fileIndex,
			int articleCount) {
		// topicChecked is stored as the integer 1 or 0, which the topic_checked = 1 filters below
		// rely on.
		ContentValues initialValues = new ContentValues();

		initialValues.put("paper_name", mPapername);
		initialValues.put("topic_index", topicIndex);
		initialValues.put("topic_name", topicName);
		initialValues.put("topic_checked", (topicChecked) ? 1 : 0);
		initialValues.put("file_index", fileIndex);
		initialValues.put("article_count", articleCount);

		// Up to ten attempts: after each of the first nine SQLiteExceptions the thread sleeps 2000
		// ms, and the tenth rethrows that exception, so a caller can block about 18 seconds while
		// holding the adapter's lock; interrupts during the sleep are swallowed.
		for (int i = 0; i < 10; i++) {
			try {
				return mDb.insertOrThrow("news_topics", null, initialValues);
			} catch (SQLiteException sqlex) {
				if (i < 9) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				} else {
					throw sqlex;
				}
			}
		}
		throw new SQLiteException("createTopic error");
	}

	/**
	 * Leaves article_content and the other detail columns null, so the article counts as not
	 * downloaded in every content filter until updateArticle or updateArticleBAR sets its content.
	 */
	public synchronized long createArticle(String topicIndex, String articleIndex, String articleTitle) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("paper_name", mPapername);
		initialValues.put("topic_index", topicIndex);
		initialValues.put("article_index", articleIndex);
		initialValues.put("article_title", articleTitle);
		initialValues.put("article_read_order", 0);
		initialValues.put("article_read_times", 0);

		// Same ten-attempt, 2-second retry as createTopic.
		for (int i = 0; i < 10; i++) {
			try {
				return mDb.insertOrThrow("news_articles", null, initialValues);
			} catch (SQLiteException sqlex) {
				if (i < 9) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				} else {
					throw sqlex;
				}
			}
		}
		throw new SQLiteException("createArticle error");
	}

	/**
	 * Inserts an article with its content, so it counts as downloaded at once; read counters start
	 * at 0.
	 */
	public synchronized long createArticle(String topicIndex, String articleIndex, String articleTitle,
			String articleContent, String articlePics, String dateinfo, String interaction, int size, String essential,
			String relating) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("paper_name", mPapername);
		initialValues.put("topic_index", topicIndex);
		initialValues.put("article_index", articleIndex);
		initialValues.put("article_title", articleTitle);
		initialValues.put("article_content", articleContent);
		initialValues.put("article_pics", articlePics);
		initialValues.put("article_dateinfo", dateinfo);
		initialValues.put("article_interaction", interaction);
		initialValues.put("article_size", size);
		initialValues.put("article_essential", essential);
		initialValues.put("article_relating", relating);
		initialValues.put("article_read_order", 0);
		initialValues.put("article_read_times", 0);

		// Same ten-attempt, 2-second retry as createTopic.
		for (int i = 0; i < 10; i++) {
			try {
				return mDb.insertOrThrow("news_articles", null, initialValues);
			} catch (SQLiteException sqlex) {
				if (i < 9) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				} else {
					throw sqlex;
				}
			}
		}
		throw new SQLiteException("createArticle error");
	}

	/**
	 * Matches on paper and article_index only, so a '000' copy made by prepareFixedTopic with the
	 * same index changes along with its original; topic and read counters stay as they are.
	 * Returns the number of rows changed.
	 */
	public synchronized long updateArticle(String articleIndex, String articleTitle, String articleContent,
			String articlePics, String dateinfo, String interaction, int size, String essential, String relating) {
		ContentValues updateValues = new ContentValues();

		updateValues.put("article_title", articleTitle);
		updateValues.put("article_content", articleContent);
		updateValues.put("article_pics", articlePics);
		updateValues.put("article_dateinfo", dateinfo);
		updateValues.put("article_interaction", interaction);
		updateValues.put("article_size", size);
		updateValues.put("article_essential", essential);
		updateValues.put("article_relating", relating);

		// Same ten-attempt, 2-second retry as createTopic.
		for (int i = 0; i < 10; i++) {
			try {
				return mDb.update("news_articles", updateValues, "paper_name = ? and article_index = ?", new String[] {
						mPapername, articleIndex });
			} catch (SQLiteException sqlex) {
				if (i < 9) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				} else {
					throw sqlex;
				}
			}
		}
		throw new SQLiteException("updateArticle error");
	}

	/**
	 * Removes this paper's topics and articles, including its '000' copies; other papers stay.
	 */
	public synchronized void deleteAll() {
		mDb.delete("news_topics", "paper_name = ?", new String[] { mPapername });
		mDb.delete("news_articles", "paper_name = ?", new String[] { mPapername });
	}

	/**
	 * Clears both tables for every paper, whatever mPapername is.
	 */
	public synchronized void deleteAllPapers() {
		mDb.delete("news_topics", null, null);
		mDb.delete("news_articles", null, null);
	}

	/*
	 * Content functions
	 */

	public synchronized Cursor getAllTopicsForSelection() {
		// Returns an open cursor that the caller must close; the trailing numbers give each
		// column's position, and the '000' index is left out.
		String sql = "select t._id as _id, " + // 0
				"       t.topic_name as topic_name, " + // 1
				"       t.topic_checked as topic_checked " + // 2
				"  from news_topics t " + " where t.paper_name = ? " + "   and t.topic_index <> '000' "
				+ " order by t.topic_index ";

		return mDb.rawQuery(sql, new String[] { mPapername });
	}

	/**
	 * Changes the flag only when the topic has no downloaded articles; for example, a topic with 3
	 * articles holding content keeps its flag whatever topicChecked is.
	 */
	public synchronized void updateTopicChecked(String topicIndex, boolean topicChecked) {
		Cursor c = mDb.rawQuery("select count(*) as topic_articles_count " + "  from news_articles a "
				+ " where a.paper_name = ? "
				+ "   and a.topic_index = ? " + "   and a.article_content is not null ", new String[] {
				mPapername, topicIndex });
		// count(*) always yields one row, so the -1 survives only if the cursor is empty, and then
		// the update is skipped too.
		int topicArticlesCount = -1;
		if (c.moveToFirst())
			topicArticlesCount = c.getInt(c.getColumnIndexOrThrow("topic_articles_count"));
		c.close();

		if (topicArticlesCount == 0) {
			// The flag is written into the SQL as the literal 1 or 0; paper and topic are bound.
			mDb.execSQL("update news_topics " + "   set topic_checked = " + ((topicChecked) ? 1 : 0) + " where paper_name = ? "
					+ "   and topic_index = ? ", new String[] { mPapername, topicIndex });
		}
	}

	/**
	 * Unlike updateTopicChecked, this sets the flag on every topic of the paper, downloaded or
	 * not.
	 */
	public synchronized void updateAllTopicsChecked(boolean topicChecked) {
		mDb.execSQL("update news_topics " + "   set topic_checked = " + ((topicChecked) ? 1 : 0) + " where paper_name = ? ",
				new String[] { mPapername });
	}

	/**
	 * Selects checked topics whose stored article_count differs from their number of downloaded
	 * articles, in topic_index order, and turns their file ranges into a list of file numbers.
	 */
	public synchronized List<Integer> getCheckedFileIndexes() {
		String sql = "select t.file_index as file_index " + // 0
				"  from news_topics t " + " where t.paper_name = ? " + "   and t.topic_checked = 1 "
				+ "   and t.topic_index <> '000' "
				// only topics whose articles are not all downloaded yet
				+ "   and t.article_count <> (select count(*) from news_articles a " + "                 where a.paper_name = ? " + "                   and a.topic_index = t.topic_index "
				+ "                   and a.article_content is not null) " + " order by t.topic_index ";

		Cursor c = mDb.rawQuery(sql, new String[] { mPapername, mPapername });

		List<Integer> result = new ArrayList<Integer>();
		while (c.moveToNext()) {
			// file_index must look like from-to with integer ends; a value without a dash or with
			// non-numeric parts throws here.
			String[] fileIndexParts = c.getString(c.getColumnIndexOrThrow("file_index")).split("-");
			int from = Integer.parseInt(fileIndexParts[0]);
			int to = Integer.parseInt(fileIndexParts[1]);
			// Each range expands inclusively and repeated numbers are skipped, keeping first-seen
			// order; for example "3-5" and then "5-6" give [3, 4, 5, 6].
			for (int i = from; i <= to; i++) {
				if (!result.contains(i))
					result.add(i);
			}
		}
		c.close();

		return result;
	}

	public synchronized Cursor getAllTopics() {
		// The inner join drops topics with no matching article, and article_count here is computed
		// by count(*) over the joined rows, not read from the stored column; '000' is not
		// excluded. Caller closes the cursor.
		String sql = "select t._id as _id, " + // 0
				"       t.topic_index as topic_index, " + // 1
				"       t.topic_name as topic_name, " + // 2
				"       count(*) as article_count " + // 3
				"  from news_topics t, news_articles a " + " where t.topic_index = a.topic_index "
				+ "   and t.paper_name = ? " + "   and a.paper_name = ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null ") + " group by t._id, t.topic_index, t.topic_name "
				+ " order by t.topic_index ";

		return mDb.rawQuery(sql, new String[] { mPapername, mPapername });
	}

	/**
	 * topicId is a long, so only its digits are appended to the SQL; the result is "" when no row
	 * matches.
	 */
	public synchronized String getTopicIndexById(long topicId) {
		Cursor c = mDb.rawQuery("select t.topic_index as topic_index " + "  from news_topics t "
				+ " where t.paper_name = ? "
				+ "   and t._id = " + topicId, new String[] { mPapername });
		String topicIndex = "";
		if (c.moveToFirst())
			topicIndex = c.getString(c.getColumnIndexOrThrow("topic_index"));
		c.close();

		return topicIndex;
	}

	/**
	 * Same pattern as getTopicIndexById, over articles; "" when nothing matches.
	 */
	public synchronized String getArticleIndexById(long articleId) {
		Cursor c = mDb.rawQuery("select a.article_index as article_index " + "  from news_articles a "
				+ " where a.paper_name = ? "
				+ "   and a._id = " + articleId, new String[] { mPapername });
		String articleIndex = "";
		if (c.moveToFirst())
			articleIndex = c.getString(c.getColumnIndexOrThrow("article_index"));
		c.close();

		return articleIndex;
	}

	/**
	 * Finds the largest topic_index below the given one among checked topics with at least one
	 * qualifying article; comparison is on text, so "10" sorts before "9".
	 */
	public synchronized String getPreviousTopicIndex(String topicIndex) {
		Cursor c = mDb.rawQuery("select max(t.topic_index) as previous_topic_index " + "  from news_topics t "
				+ " where t.paper_name = ? " + "   and t.topic_index < ? " + "   and t.topic_checked = 1 "
				+ "   and exists (select 1 from news_articles a "
				+ "                 where a.paper_name = ? " + "                   and a.topic_index = t.topic_index "
				+ ((mSysParam.isWapMode()) ? ")" : " and a.article_content is not null) "), new String[] {
				mPapername, topicIndex, mPapername });
		String previousTopicIndex = "";
		if (c.moveToFirst()) {
			previousTopicIndex = c.getString(c.getColumnIndexOrThrow("previous_topic_index"));
			// max() over no rows still yields one row holding null, which becomes "" to signal
			// there is no previous topic.
			if (previousTopicIndex == null)
				previousTopicIndex = "";
		}
		c.close();

		return previousTopicIndex;
	}

	/**
	 * Mirror of getPreviousTopicIndex with min() and >; "" means there is no next topic.
	 */
	public synchronized String getNextTopicIndex(String topicIndex) {
		Cursor c = mDb.rawQuery("select min(t.topic_index) as next_topic_index " + "  from news_topics t "
				+ " where t.paper_name = ? " + "   and t.topic_index > ? " + "   and t.topic_checked = 1 "
				+ "   and exists (select 1 from news_articles a "
				+ "                 where a.paper_name = ? " + "                   and a.topic_index = t.topic_index "
				+ ((mSysParam.isWapMode()) ? ")" : " and a.article_content is not null) "), new String[] {
				mPapername, topicIndex, mPapername });
		String nextTopicIndex = "";
		if (c.moveToFirst()) {
			nextTopicIndex = c.getString(c.getColumnIndexOrThrow("next_topic_index"));
			if (nextTopicIndex == null)
				nextTopicIndex = "";
		}
		c.close();

		return nextTopicIndex;
	}

	/**
	 * Searches the whole paper rather than one topic, so stepping back can cross a topic boundary;
	 * "" when none.
	 */
	public synchronized String getPreviousArticleIndex(String articleIndex) {
		Cursor c = mDb.rawQuery("select max(a.article_index) as previous_article_index " + "  from news_articles a "
				+ " where a.paper_name = ? " + "   and a.article_index < ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] { mPapername,
				articleIndex });
		String previousArticleIndex = "";
		if (c.moveToFirst()) {
			previousArticleIndex = c.getString(c.getColumnIndexOrThrow("previous_article_index"));
			if (previousArticleIndex == null)
				previousArticleIndex = "";
		}
		c.close();

		return previousArticleIndex;
	}

	/**
	 * Mirror of getPreviousArticleIndex with min() and >.
	 */
	public synchronized String getNextArticleIndex(String articleIndex) {
		Cursor c = mDb.rawQuery("select min(a.article_index) as next_article_index " + "  from news_articles a "
				+ " where a.paper_name = ? " + "   and a.article_index > ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] { mPapername,
				articleIndex });
		String nextArticleIndex = "";
		if (c.moveToFirst()) {
			nextArticleIndex = c.getString(c.getColumnIndexOrThrow("next_article_index"));
			if (nextArticleIndex == null)
				nextArticleIndex = "";
		}
		c.close();

		return nextArticleIndex;
	}

	/**
	 * Cursor ordered by article_index; the caller must close it.
	 */
	public synchronized Cursor getTopicArticles(String topicIndex) {
		String sql = "select a._id as _id, " + // 0
				"       a.article_title as article_title, " + // 1
				"       a.article_pics as article_pics, " + // 2
				"       a.article_read_times as article_read_times " + // 3
				"  from news_articles a " + " where a.paper_name = ? " + "   and a.topic_index = ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null ")
				+ " order by a.article_index ";

		return mDb.rawQuery(sql, new String[] { mPapername, topicIndex });
	}

	/**
	 * Uses the same mode-dependent filter as getTopicArticles, so the count matches that cursor's
	 * row count; -1 only if the cursor comes back empty.
	 */
	public synchronized int getTopicArticlesCount(String topicIndex) {
		Cursor c = mDb.rawQuery("select count(*) as topic_articles_count " + "  from news_articles a "
				+ " where a.paper_name = ? " + "   and a.topic_index = ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] { mPapername,
				topicIndex });
		int count = -1;
		if (c.moveToFirst())
			count = c.getInt(c.getColumnIndexOrThrow("topic_articles_count"));
		c.close();
		return count;
	}

	public synchronized Cursor getArticleContent(String articleIndex) {
		// Joins on topic_index and excludes '000' on both sides, so for an article that also has a
		// '000' copy only the original row under its real topic matches.
		String sql = "select a.topic_index as topic_index, " + // 0,topicIndex
				"       t.topic_name as topic_name, " + // 1,topicName
				"       a.article_index as article_index, " + // 2,articleIndex
				"       a.article_title as article_title, " + // 3,articleTitle
				"       a.article_content as article_content, " + // 4,articleContent
				"       a.article_pics as article_pics " + // 5,articlePics
				"  from news_topics t, news_articles a " + " where t.topic_index = a.topic_index " + "   and t.paper_name = ? "
				+ "   and t.topic_index <> '000' " + "   and a.topic_index <> '000' " + "   and a.paper_name = ? "
				+ "   and a.article_index = ? ";

		Cursor c = mDb.rawQuery(sql, new String[] { mPapername, mPapername, articleIndex });
		// Returns the cursor already on its first row, and the caller must close it; returns null
		// when the article or its topic is missing.
		if (c.moveToFirst()) {
			return c;
		} else {
			c.close();
			return null;
		}
	}

	/**
	 * True only when the article's content is stored, regardless of isWapMode().
	 */
	public synchronized boolean isArticleValid(String articleIndex) {
		Cursor c = mDb.rawQuery("select 1 as x " + "  from news_articles a " + " where a.paper_name = ? "
				+ "   and a.article_index = ? " + "   and a.article_content is not null ", new String[] { mPapername,
				articleIndex });
		boolean result = (c.moveToFirst()) ? true : false;
		c.close();
		return result;
	}

	/**
	 * -1 when absent; when a '000' copy exists, two rows match and the id comes from whichever row
	 * the cursor yields first.
	 */
	public synchronized long getArticleIdByIndex(String articleIndex) {
		Cursor c = mDb.rawQuery("select a._id as article_id " + "  from news_articles a " + " where a.paper_name = ? "
				+ "   and a.article_index = ? ", new String[] { mPapername, articleIndex });
		long articleId = -1;
		if (c.moveToFirst())
			articleId = c.getLong(c.getColumnIndexOrThrow("article_id"));
		c.close();
		return articleId;
	}

	/**
	 * "" when the topic is missing.
	 */
	public synchronized String getTopicNameByIndex(String topicIndex) {
		Cursor c = mDb.rawQuery("select t.topic_name as topic_name " + "  from news_topics t " + " where t.paper_name = ? "
				+ "   and t.topic_index = ? ", new String[] { mPapername, topicIndex });
		String topicName = "";
		if (c.moveToFirst())
			topicName = c.getString(c.getColumnIndexOrThrow("topic_name"));
		c.close();
		return topicName;
	}

	/**
	 * Counts topics with at least one qualifying article; topic_checked is ignored here, unlike
	 * the position and navigation queries.
	 */
	public synchronized int getTopicCount() {
		Cursor c = mDb.rawQuery("select count(*) as topic_count " + "  from news_topics t "
				+ " where t.paper_name = ? " + "   and t.topic_index in (select a.topic_index "
				+ "                            from news_articles a " + "                          where a.paper_name = ? "
				+ ((mSysParam.isWapMode()) ? ")" : " and a.article_content is not null) "), new String[] {
				mPapername, mPapername });
		int topicCount = 0;
		if (c.moveToFirst()) {
			topicCount = c.getInt(c.getColumnIndexOrThrow("topic_count"));
		}
		c.close();
		return topicCount;
	}

	/**
	 * '000' copies are excluded, so a copied article is counted once.
	 */
	public synchronized int getArticleCount() {
		Cursor c = mDb.rawQuery("select count(*) as article_count " + "  from news_articles a " + " where a.paper_name = ? "
				+ "   and a.topic_index <> '000' "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] { mPapername });
		int allArticlesCount = 0;
		if (c.moveToFirst()) {
			allArticlesCount = c.getInt(c.getColumnIndexOrThrow("article_count"));
		}
		c.close();
		return allArticlesCount;
	}

	/**
	 * Zero-based position among the same topics getPrevious/NextTopicIndex step through; for
	 * example, with qualifying checked topics "01", "03" and "05", input "05" gives 2.
	 */
	public synchronized int getTopicPosition(String topicIndex) {
		Cursor c = mDb.rawQuery("select count(*) as topic_position " + "  from news_topics t "
				+ " where t.paper_name = ? " + "   and t.topic_index < ? " + "   and t.topic_checked = 1 "
				+ "   and exists (select 1 from news_articles a "
				+ "                 where a.paper_name = ? " + "                   and a.topic_index = t.topic_index "
				+ ((mSysParam.isWapMode()) ? ")" : " and a.article_content is not null) "), new String[] {
				mPapername, topicIndex, mPapername });
		int topicPosition = 0;
		if (c.moveToFirst()) {
			topicPosition = c.getInt(c.getColumnIndexOrThrow("topic_position"));
		}
		c.close();
		return topicPosition;
	}

	/**
	 * Zero-based position among the paper's non-'000' articles; it counts across topics, like
	 * getPreviousArticleIndex.
	 */
	public synchronized int getArticlePosition(String articleIndex) {
		Cursor c = mDb.rawQuery("select count(*) as article_position " + "  from news_articles a "
				+ " where a.paper_name = ? " + "   and a.topic_index <> '000' " + "   and a.article_index < ? " + ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] {
				mPapername, articleIndex });
		int articlePosition = 0;
		if (c.moveToFirst()) {
			articlePosition = c.getInt(c.getColumnIndexOrThrow("article_position"));
		}
		c.close();
		return articlePosition;
	}

	/**
	 * Zero-based position inside one topic; for example, qualifying indexes "a1", "a2", "a3" and
	 * input "a3" give 2.
	 */
	public synchronized int getArticlePositionInTopic(String articleIndex, String topicIndex) {
		Cursor c = mDb.rawQuery("select count(*) as article_position " + "  from news_articles a "
				+ " where a.paper_name = ? " + "   and a.article_index < ? " + "   and a.topic_index = ? "
				+ ((mSysParam.isWapMode()) ? "" : " and a.article_content is not null "), new String[] { mPapername,
				articleIndex, topicIndex });
		int articlePosition = 0;
		if (c.moveToFirst()) {
			articlePosition = c.getInt(c.getColumnIndexOrThrow("article_position"));
		}
		c.close();
		return articlePosition;
	}

	/**
	 * The next read order is one more than the paper's largest so far.
	 */
	public synchronized void updateArticleRead(String articleIndex) {
		Cursor c = mDb.rawQuery("select max(a.article_read_order) as max_read_order " + "  from news_articles a "
				+ " where a.paper_name = ? ", new String[] { mPapername });
		int maxReadOrder = 0;
		if (c.moveToFirst()) {
			maxReadOrder = c.getInt(c.getColumnIndexOrThrow("max_read_order"));
		}
		c.close();
		maxReadOrder += 1;

		// Set only while read order is still 0, so the article keeps the number of its first read;
		// for example, with max 4 an unread article gets 5, and a second call leaves it at 5.
		mDb.execSQL("update news_articles " + "   set article_read_order = " + maxReadOrder + " where paper_name = ? "
				+ "   and article_index = ? " + "   and article_read_order = 0 ", new String[] { mPapername,
				articleIndex });

		// Counts every call; like the update above it has no topic filter, so a '000' copy is
		// updated with its original.
		mDb.execSQL("update news_articles " + "   set article_read_times = article_read_times + 1 "
				+ " where paper_name = ? " + "   and article_index = ? ", new String[] { mPapername, articleIndex });
	}

	/**
	 * Writes title and content into every row with this index, '000' copies included; a non-null
	 * content makes the article count as downloaded.
	 */
	public synchronized void updateArticleBAR(String articleIndex, String articleTitle, String articleContent) {
		mDb.execSQL("update news_articles " + "   set article_title = ?, " + "       article_content = ? "
				+ " where paper_name = ? " + "   and article_index = ? ", new String[] { articleTitle,
				articleContent, mPapername, articleIndex });
	}

	public synchronized String getArticleReadRecords() {
		// The zero check uses getArticleCount, which depends on isWapMode(), while the query below
		// lists every non-'000' article, downloaded or not.
		if (this.getArticleCount() == 0)
			return null;

		Cursor c = mDb.rawQuery("select a.article_read_order as article_read_order, " + "       a.article_read_times as article_read_times "
				+ "  from news_articles a " + " where a.paper_name = ? " + "   and a.topic_index <> '000' "
				+ " order by a.article_index ", new String[] { mPapername });

		StringBuilder sb = new StringBuilder();
		// Emits order,times; for each article in article_index order, for example "0,0;5,2;".
		while (c.moveToNext()) {
			sb.append(c.getInt(c.getColumnIndexOrThrow("article_read_order")));
			sb.append(",");
			sb.append(c.getInt(c.getColumnIndexOrThrow("article_read_times")));
			sb.append(";");
		}
		c.close();

		return sb.toString();
	}

	/**
	 * The earlier '000' rows are deleted first, so repeated calls do not pile up copies. Copies go
	 * to each article dated on or after the start of today (local time) and less than
	 * article_essential days later; for example, essential "1" keeps only articles dated today. An
	 * unparseable date gives a null julianday and the row is skipped, and "+ 0" turns
	 * article_essential into a number.
	 */
	public synchronized void prepareFixedTopic() {
		// 删除为伪热点新闻子项准备的新闻
		mDb.execSQL("delete from news_articles " + " where paper_name = ? " + "   and topic_index = '000' ",
				new String[] { mPapername });

		// 进行伪热点新闻子项准备
		String sql =
				"insert into news_articles  (paper_name, topic_index, article_index, article_title, article_content, "
						+ "article_pics, article_read_order, article_read_times, article_dateinfo, "
						+ "article_interaction, article_size, article_essential, article_relating) "
						+ " select paper_name, '000', article_index, article_title, article_content, "
						+ "article_pics, article_read_order, article_read_times, article_dateinfo, "
						+ "article_interaction, article_size, article_essential, article_relating "
						+ "   from news_articles a "
						+ "  where julianday(a.article_dateinfo) - julianday('now', 'localtime', 'start of day') < a.article_essential + 0 "
						+ "   and julianday(a.article_dateinfo) - julianday('now', 'localtime', 'start of day') >= 0 "
						+ "   and a.paper_name = ? " + "  order "
						+ "by a.article_index ";

		// The order by only sets insertion order, so the copies get rising _id values in
		// article_index order.
		mDb.execSQL(sql, new String[] { mPapername });
	}
}
