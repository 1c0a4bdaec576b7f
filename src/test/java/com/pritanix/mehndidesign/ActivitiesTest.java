/*
 * Checks HomeActivity, kalmadetail and SplashActivity in Robolectric against the app's real
 * database. record() inserts rows directly and home() builds HomeActivity with a catId extra.
 * Host.tiles reads the grid's titles through its adapter. Only the first-run test starts a
 * FeedServer, on a copy of the feed data, so that the feed can change while the test runs.
 */
package com.pritanix.mehndidesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import feedhost.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseHandler db = new DatabaseHandler(app);

	/**
	 * textlong holds the image URL and seq is fixed at 1. The returned local _id is what tiles and
	 * the detail use as itemID.
	 */
	private long record(int serverId, String title, int category) {
		ContentValues v = new ContentValues();
		v.put("serverId", serverId);
		v.put("title", title);
		v.put("textlong", "http://www.feedhost.example/img/rose.png");
		v.put("category", category);
		v.put("seq", 1);
		return db.insert("records", v);
	}

	private HomeActivity home(int catId) {
		return Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class).putExtra("catId", catId)).setup().get();
	}

	/**
	 * Finds a record by the feed's id rather than the local _id, and returns null when no row
	 * matches.
	 */
	private String title(int serverId) {
		Cursor c = db.query("select title from records where serverId=?", String.valueOf(serverId));
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	@Test
	public void firstRunFetchesFeedStoresAndListsNewestFirst() throws Exception {
		// The test rewrites 1.json below, so it works on a copy and leaves stubs/feed/data
		// untouched.
		File data = tmp.newFolder();
		for (File f : new File("stubs/feed/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		FeedServer feed = new FeedServer(data);
		try {
			HomeActivity activity = home(0);
			// The fetch answers on the main looper, so the test runs it until all four tiles
			// appear.
			Host.until(() -> Host.tiles(activity).size() == 4);
			assertEquals(List.of("Bridal Full Hand", "Leaf Trail", "Peacock Palm", "Rose Vine"), Host.tiles(activity));

			File cat1 = new File(data, "1.json");
			// The file is renamed in the feed itself and the listing is fetched again.
			Files.writeString(cat1.toPath(), Files.readString(cat1.toPath()).replace("Rose Vine", "Rose Trellis"));
			activity.getListingFromService();
			Host.until(() -> "Rose Trellis".equals(title(1)));
			assertEquals("Rose Trellis", title(1));
			Cursor c = db.query("select * from records");
			// The count is still 4 after the second fetch, so a refetch updates the rows it
			// already has by serverId instead of adding copies.
			assertEquals(4, c.getCount());
			c.close();
		} finally {
			feed.stop();
		}
	}

	@Test
	public void storedRecordsAreListedAndCatIdLimitsThem() {
		record(5, "Five", 1);
		record(7, "Seven", 2);
		record(6, "Six", 2);
		// Insert order 5, 7, 6 is listed as Seven, Six, Five, that is by serverId descending;
		// ordering by _id would have put Six first.
		assertEquals(List.of("Seven", "Six", "Five"), Host.tiles(home(0)));
		// catId 2 keeps only category 2, so Five (category 1) drops out, while catId 0 lists every
		// category.
		assertEquals(List.of("Seven", "Six"), Host.tiles(home(2)));
	}

	@Test
	public void offlineTitleAndToastStillListStoredRecords() {
		record(1, "Stored", 1);
		// With no active network, isNetworkAvailable is false, so the activity takes its offline
		// title and toast but still lists the stored rows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity activity = home(0);
		assertEquals("Mehndi Design - Offline", activity.getActionBar().getTitle());
		assertEquals("Application running in Offline mode", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Stored"), Host.tiles(activity));
	}

	@Test
	public void bannerOnlyWhenAdmobFooterIsSet() {
		record(1, "Stored", 1);
		LinearLayout ad = home(0).findViewById(R.id.ad);
		// Without an admobFooter preference, the ad container stays empty.
		assertEquals(0, ad.getChildCount());
		app.getSharedPreferences("mehndidesign", 0).edit().putString("admobFooter", "unit-1").commit();
		// The preference is read when the activity is created, so a fresh HomeActivity is needed
		// to see the new banner.
		ad = home(0).findViewById(R.id.ad);
		assertEquals("unit-1", ((AdView) ad.getChildAt(0)).getAdUnitId());
	}

	@Test
	public void homeSendsScreenViewAndUpGoesBack() {
		record(1, "Stored", 1);
		HomeActivity activity = home(0);
		// The Tracker logs its id, screen name and params, so " Home " matches the screen name set
		// by the activity.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains(" Home "));
		// Up is handled (true) by finishing the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tileTapOpensDetailWithRowIdAndCategory() {
		long id = record(3, "Tapped", 2);
		HomeActivity activity = home(0);
		GridView grid = activity.findViewById(R.id.itemlisting);
		// Builds the first tile straight from the adapter and clicks it, with no layout pass
		// needed.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(kalmadetail.class.getName(), next.getComponent().getClassName());
		// itemID is the local _id as a string, and category is the stored integer as a string.
		assertEquals(String.valueOf(id), next.getStringExtra("itemID"));
		assertEquals("2", next.getStringExtra("category"));
	}

	@Test
	public void detailShowsTheRecordOfItemId() {
		record(1, "Other", 1);
		long id = record(2, "Peacock", 2);
		kalmadetail detail = Robolectric.buildActivity(kalmadetail.class,
				new Intent(app, kalmadetail.class).putExtra("itemID", String.valueOf(id))).setup().get();
		assertEquals("Peacock", ((TextView) detail.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void splashOpensHomeOrThePushedRecord() {
		// A plain launch, with no itemID, starts HomeActivity and nothing else.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());

		splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)
				.putExtra("itemID", "4").putExtra("category", "2")).setup().get();
		Intent detail = shadowOf(splash).getNextStartedActivity(); // the last started, on top
		assertEquals(kalmadetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", detail.getStringExtra("itemID"));
		assertEquals("2", detail.getStringExtra("category"));
		// HomeActivity comes out second because it was started before the detail.
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
