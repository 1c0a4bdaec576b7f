package com.pritanix.mehndidesign;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service of the manifest. HomeActivity only looks for its class name among the running services.
 */
public class notificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
