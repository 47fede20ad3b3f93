/*
 * Posts the typed user name and password to the server's login path. On success it finishes with
 * RESULT_OK and the key in the "apikey" extra. The three package-level hooks (button text, path
 * and refusal handling) let RegisterActivity reuse the whole flow with another endpoint.
 */
package com.Fenmeno.shoutomatic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Asks the server for the API key of a user name and password. On success it returns RESULT_OK
 * with the key in the "apikey" extra; a refusal shows the server's message.
 */
public class LoginActivity extends Activity {
	EditText userName, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userName = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
		Button signInButton = (Button) findViewById(R.id.signInButton);
		signInButton.setText(getButtonText());
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAPIKey();
			}
		});
	}

	/**
	 * This hook is overridden by RegisterActivity.
	 */
	int getButtonText() {
		return R.string.sign_in;
	}

	/**
	 * The path is appended to Constants.API_URL; RegisterActivity overrides it.
	 */
	String getPath() {
		return "users/login.json";
	}

	void requestAPIKey() {
		// Only the name is trimmed. The password is sent exactly as typed, so spaces count.
		String name = userName.getText().toString().trim();
		String secret = password.getText().toString();
		// An empty field stops here with a toast, so no request is sent.
		if (name.length() == 0 || secret.length() == 0) {
			Utilities.graphicalToast(this, "Please enter your user name and password.", null, null, null);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("username", name);
		params.put("password", secret);
		params.put("version", "1.4");
		new AsyncHttpsClient().post(Constants.API_URL + getPath(), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Intent result = new Intent();
				// If the response has no "api_key", optString gives an empty string, which is
				// still returned as a success.
				result.putExtra("apikey", response.optString("api_key"));
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				// With no JSON body, such as when the network fails, the response is null and a
				// fixed message is used instead.
				onRefused(response != null ? response.optString("error") : "Sorry, we were unable to reach the server.");
			}
		});
	}

	/** Shows why the server refused, with a button that leads back here to try again. */
	void onRefused(String message) {
		Intent popup = new Intent(this, PopupMessage.class);
		popup.putExtra("popup_message", message);
		popup.putExtra("message_button_text", "Try again");
		// The "Login" action tells PopupMessage where its button should lead.
		popup.putExtra("action", "Login");
		startActivity(popup);
	}
}
