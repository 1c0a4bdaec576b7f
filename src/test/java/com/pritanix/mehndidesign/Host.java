package com.pritanix.mehndidesign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests and the start share of the host: its main looper, and a push as GCM sends it. */
class Host {
	/** Runs the main looper, where AQuery and the image loader answer, until done or about 5 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Broadcasts a push with these extras, runs the service that it starts and returns the notification posted, or null. */
	static Notification push(Intent message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	/** The titles of the home grid's tiles, in grid order, as its adapter makes them. */
	static List<String> tiles(HomeActivity activity) {
		List<String> titles = new ArrayList<String>();
		GridView grid = activity.findViewById(R.id.itemlisting);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.title)).getText().toString());
		return titles;
	}
}
