package com.pritanix.mehndidesign;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import com.androidquery.AQuery;

/**
 * Shows the record whose _id is the "itemID" extra: its title and its image (textlong).
 */
public class kalmadetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kalmadetail);
		// A push whose record could not be read gives no itemID, and so no row.
		Cursor cursor = new DatabaseHandler(getApplicationContext()).query(
				"select title, textlong from records where _id=?",
				String.valueOf(getIntent().getStringExtra("itemID")));
		if (cursor.moveToFirst()) {
			setTitle(cursor.getString(0));
			AQuery aq = new AQuery(this);
			aq.id(R.id.title).text(cursor.getString(0));
			aq.id(R.id.image).image(cursor.getString(1));
		}
		cursor.close();
	}
}
