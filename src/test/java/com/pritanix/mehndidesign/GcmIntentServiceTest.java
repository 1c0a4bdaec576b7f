/*
 * Drives GcmIntentService through Host.push, which broadcasts a GCM message, runs the service it
 * starts and returns the first notification posted, or null. A FeedServer runs around each test so
 * that large_icon downloads resolve or 404. Each test checks one push type: its notification
 * style, its tap and action intents, and what it leaves in the database.
 */
package com.pritanix.mehndidesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import feedhost.FeedServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private FeedServer feed;

	@Before
	public void startFeed() throws Exception {
		// Every test gets a fresh server on port 80, which stopFeed releases afterwards.
		feed = new FeedServer(new File("stubs/feed/data"));
	}

	@After
	public void stopFeed() {
		feed.stop();
	}

	/**
	 * Extras come as key, value pairs, for example ("type", "1") puts type=1. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Notification push(String... extras) throws Exception {
		Intent message = new Intent();
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		return Host.push(message);
	}

	/**
	 * This is the Intent saved inside the notification's tap PendingIntent.
	 */
	private static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void type1BigTextOpensSplashWithUpdate() throws Exception {
		// Type 1 shows its text in big-text style, and the tap opens SplashActivity with update
		// set to "true".
		Notification n = push("type", "1", "title", "News", "text", "New designs", "large_icon", "rose.png");
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New designs", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), tap(n).getComponent().getClassName());
		assertEquals("true", tap(n).getStringExtra("update"));
	}

	@Test
	public void type2StoresPromotedAppAndInstallsFromMarket() throws Exception {
		// Sets the imageurl preference before a push whose large_icon is a bare file name.
		app.getSharedPreferences("mehndidesign", 0).edit().putString("imageurl", "http://www.feedhost.example/").commit();
		Notification n = push("type", "2", "title", "Try", "text", "An app", "large_icon", "leaf.png", "app_url", "com.example.app");
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Install", n.actions[0].title);
		// Both the Install action and the tap open the market page built from app_url.
		assertEquals("market://details?id=com.example.app", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
		assertEquals("market://details?id=com.example.app", tap(n).getDataString());
		Cursor c = new DatabaseHandler(app).query("select app_url, showed from notifications");
		c.moveToFirst();
		assertEquals("com.example.app", c.getString(0));
		// The promoted app is stored with showed still 0, in exactly one row.
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void type3RateUsOpensThisAppsMarketPage() throws Exception {
		// Here large_icon is a full URL, and Rate Us targets this app's own package.
		Notification n = push("type", "3", "title", "Like it?", "text", "Rate", "large_icon", "http://www.feedhost.example/img/rose.png");
		assertEquals("Rate Us", n.actions[0].title);
		assertEquals("market://details?id=com.pritanix.mehndidesign", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
	}

	@Test
	public void type5UpsertsRecordAndOpensItBehindSplash() throws Exception {
		// The app_url of a type-5 push carries a feed record as JSON, with the id, title, text,
		// category and seq fields.
		String record = "{\"id\":\"9\",\"title\":\"%s\",\"text\":\"http://www.feedhost.example/img/rose.png\",\"category\":\"2\",\"seq\":\"1\"}";
		Notification n = push("type", "5", "title", "New", "text", "Design", "large_icon", "rose.png", "app_url", String.format(record, "Pushed"));
		assertEquals(SplashActivity.class.getName(), tap(n).getComponent().getClassName());
		assertEquals("2", tap(n).getStringExtra("category"));
		String itemID = tap(n).getStringExtra("itemID");

		// A second push with the same id 9 but a new title must update that row, not add one.
		n = push("type", "5", "title", "New", "text", "Design", "large_icon", "rose.png", "app_url", String.format(record, "Renamed"));
		// The same itemID shows that the row keeps its local _id when it is updated.
		assertEquals(itemID, tap(n).getStringExtra("itemID"));
		Cursor c = new DatabaseHandler(app).query("select _id, title from records where serverId=9");
		c.moveToFirst();
		assertEquals(itemID, c.getString(0));
		assertEquals("Renamed", c.getString(1));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void sendErrorPostsNothingButAMissingOrFailedImageStillNotifies() throws Exception {
		// A send_error message posts no notification, even with a valid type.
		assertNull(push("message_type", "send_error", "type", "1", "large_icon", "rose.png"));
		// With no large_icon, a notification is still posted.
		assertEquals("No icon", push("type", "1", "title", "No icon", "text", "Plain").extras.getString(Notification.EXTRA_TITLE));
		// missing.png gets a 404 from the feed, yet the notification is still posted.
		assertEquals("Lost icon", push("type", "1", "title", "Lost icon", "text", "Plain", "large_icon", "missing.png").extras.getString(Notification.EXTRA_TITLE));
	}
}
