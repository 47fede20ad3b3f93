/*
 * Lists the direct shouts of the signed-in user and refetches them from the server on every
 * resume. The list adapter draws rows from the shared mShouts list, and a tap opens the player for
 * the tapped shout. Without a signed-in user, the screen returns to MainActivity before any layout
 * is set.
 */
package com.Fenmeno.shoutomatic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.SherlockListActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The direct shouts sent to the signed-in user. Opening it clears the user's direct shout count.
 */
public class DirectShoutsActivity extends SherlockListActivity {
	private final ArrayList<Shout> mShouts = new ArrayList<Shout>();
	private ArrayAdapter<Shout> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		User user = UserAuthenticationManager.authenticatedUser;
		// This check runs before setContentView, so a signed-out visit never builds the list.
		// CLEAR_TOP drops the activities above an existing MainActivity.
		if (user == null) {
			Intent goBackHome = new Intent(this, MainActivity.class);
			goBackHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goBackHome);
			finish();
			return;
		}
		setContentView(R.layout.direct_shouts);
		mAdapter = new ArrayAdapter<Shout>(this, R.layout.direct_shouts_cell, mShouts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as it is; only a new row is inflated. The helper then
				// fills in the row for this position.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.direct_shouts_cell, parent, false);
				return Utilities.createSimpleListWithShout(convertView, mShouts.get(position), DirectShoutsActivity.this, false);
			}
		};
		setListAdapter(mAdapter);
		// Clearing is skipped when the user has no notifications object. A JSON failure is only
		// logged, and the screen still opens.
		if (user.notifications != null) {
			try {
				user.clearDirectShoutNotifications();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AsyncHttpsClient client = new AsyncHttpsClient();
		client.addHeader("AUTHORIZATION", UserAuthenticationManager.apiKey);
		client.get(Utilities.formatURLString("shouts/direct-stream.json", 10, null, null), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray response) {
				// Clearing first keeps a repeated resume from adding the same shouts twice. The
				// adapter wraps this same list, so notifyDataSetChanged is enough to redraw it.
				mShouts.clear();
				for (int i = 0; i < response.length(); i++)
					mShouts.add(new Shout(response.optJSONObject(i)));
				mAdapter.notifyDataSetChanged();
				// The list is empty after a successful fetch, so the toast tells the user there is
				// nothing to show.
				if (mShouts.isEmpty())
					Utilities.graphicalToast(DirectShoutsActivity.this, "You have no Direct Shouts at the moment.", null, null, null);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Utilities.graphicalError(DirectShoutsActivity.this, R.string.shouts_fetch_error);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Shout shout = mShouts.get(position);
		Intent intent = new Intent(this, PlayShoutActivity.class);
		// The player needs both the creator's id and the shout's id.
		intent.putExtra("shouter_id", shout.getCreator().identifier);
		intent.putExtra("shout_identifier", shout.getShoutID());
		startActivity(intent);
	}
}
