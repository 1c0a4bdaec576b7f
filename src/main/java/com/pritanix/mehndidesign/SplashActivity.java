package com.pritanix.mehndidesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens HomeActivity and finishes. Opened from a push with an "itemID" (the app was
 * behind), it opens that record's detail over HomeActivity, passing on itemID and category.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		startActivity(new Intent(this, HomeActivity.class));
		if (i.hasExtra("itemID"))
			startActivity(new Intent(this, kalmadetail.class)
					.putExtra("itemID", i.getStringExtra("itemID"))
					.putExtra("category", i.getStringExtra("category")));
		finish();
	}
}
