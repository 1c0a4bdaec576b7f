package com.pritanix.mehndidesign;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The grid's adapter: a tile a record, showing its image (a URL) and its title. A tap opens the
 * record's detail with the extras that a type-5 push gives it.
 */
public class CustomListingAdp extends BaseAdapter {

	private final Context context;
	private final ArrayList<HashMap<String, String>> items;

	public CustomListingAdp(Context context, ArrayList<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The grid's own context inflates and starts: the one given may be the application's.
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listing_item, parent, false);
		final HashMap<String, String> item = items.get(position);
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.title).text(item.get("title"));
		aq.id(R.id.image).image(item.get("image"));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(context, kalmadetail.class)
						.putExtra("itemID", item.get("_id")).putExtra("category", item.get("category")));
			}
		});
		return convertView;
	}
}
