/*
 * Runs the app as a launcher would. It serves the feed from the folder named by -Dfeed.data, or
 * stubs/feed/data by default, and follows every activity that each one starts until it reaches
 * HomeActivity. It then waits for tiles and draws the window to a PNG. The push step runs only
 * when -Dpush.type is set: it turns every push.* property into an extra and describes the
 * resulting notification.
 */
package com.pritanix.mehndidesign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import feedhost.FeedServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README), not a test: runs the app in its host as a launcher does, prints the home
 * screen and writes target/home.png; given -Dpush.* extras, it delivers that push as GCM does and
 * prints the notification posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();

	private Activity launch(Intent intent) throws Exception {
		// Loads the intent's component class by name and runs it through setup, that is create,
		// start and resume.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Opens the launcher activity, then each activity that it and those after it start; returns the HomeActivity. */
	private HomeActivity launchHome() throws Exception {
		// The launch intent comes from the manifest, so the launcher activity is whichever one the
		// manifest names.
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		HomeActivity home = null;
		// Drains the activities each launch starts and keeps the last HomeActivity reached. The
		// result is null if none is reached.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;)
			if ((activity = launch(next)) instanceof HomeActivity)
				home = (HomeActivity) activity;
		return home;
	}

	@Test
	public void start() throws Exception {
		FeedServer feed = new FeedServer(new File(System.getProperty("feed.data", "stubs/feed/data")));
		try {
			HomeActivity home = launchHome();
			// Waits until there is at least one tile, or about 5 s, whichever comes first.
			Host.until(() -> !Host.tiles(home).isEmpty());
			System.out.println("Title: " + home.getActionBar().getTitle());
			int i = 0;
			for (String tile : Host.tiles(home))
				System.out.println("Tile " + ++i + ": " + tile);
			View window = home.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			// Native graphics mode draws real pixels, so the PNG shows the laid-out home screen.
			window.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/home.png");
			if (System.getProperty("push.type") != null)
				push();
		} finally {
			feed.stop();
		}
	}

	private void push() throws Exception {
		Intent message = new Intent();
		// For example, -Dpush.type=1 -Dpush.title=News gives the extras type=1 and title=News,
		// since substring(5) drops "push.".
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("push."))
				message.putExtra(key.substring(5), System.getProperty(key));
		Notification n = Host.push(message);
		// null means the service posted nothing, for example for a send_error message.
		if (n == null) {
			System.out.println("No notification was posted.");
			return;
		}
		System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ "\nStyle: " + n.extras.getString(Notification.EXTRA_TEMPLATE));
		// actions is null when the notification has no buttons, so an empty array stands in for
		// it.
		for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions)
			System.out.println("Action: " + action.title + " -> " + shadowOf(action.actionIntent).getSavedIntent().toUri(0));
		// contentIntent is a PendingIntent, and its saved Intent is printed as a URI.
		System.out.println("Tap opens: " + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
	}
}
