/*
 * Starts LoginActivity or RegisterActivity for a result. Either one hands back an API key in the
 * "apikey" extra. The key is used to fetch the current user, both are stored with
 * UserAuthenticationManager, and the stream tabs replace this screen.
 */
package com.Fenmeno.shoutomatic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * The signed-out landing page. Sign in and Register obtain an API key; the user that key belongs
 * to is then fetched and stored, and the app goes on to the shout streams.
 */
public class MainActivity extends Activity {
	/**
	 * These request codes tell onActivityResult which screen returned; both are handled the same
	 * way.
	 */
	static final int LOGIN_USER = 1;
	static final int REGISTER_USER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), LOGIN_USER);
			}
		});
		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, RegisterActivity.class), REGISTER_USER);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or unknown results are ignored. Only RESULT_OK carries the "apikey" extra, so
		// data is read only then.
		if (resultCode == RESULT_OK && (requestCode == LOGIN_USER || requestCode == REGISTER_USER)) {
			fetchCurrentUserForAPIKey(data.getStringExtra("apikey"));
		}
	}

	public void fetchCurrentUserForAPIKey(final String key) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The key goes in the AUTHORIZATION header; the current-user path identifies the user from
		// it.
		client.addHeader("AUTHORIZATION", key);
		client.get(String.format("%susers/current.json", Constants.API_URL), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// The key and user are stored before TabsActivity starts, so the next screen sees
				// a signed-in user.
				UserAuthenticationManager.sharedManager().setAPIKeyForUser(key, new User(response));
				Intent shoutStream = new Intent(MainActivity.this, TabsActivity.class);
				// CLEAR_TOP together with finish() keeps this signed-out page out of the back
				// stack.
				shoutStream.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(shoutStream);
				finish();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				Utilities.graphicalToast(MainActivity.this, "Sorry, we were unable to sign you in!", null, null, null);
			}
		});
	}
}
