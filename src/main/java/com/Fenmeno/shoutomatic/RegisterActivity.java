/*
 * Reuses LoginActivity's whole flow; only the button text, the server path and the refusal
 * handling change, and a refusal shows as a toast.
 */
package com.Fenmeno.shoutomatic;

import com.Fenmeno.shoutomatic.util.Utilities;

/**
 * Creates a user with a name and password and returns its API key, as LoginActivity does.
 */
public class RegisterActivity extends LoginActivity {
	@Override
	int getButtonText() {
		return R.string.register;
	}

	@Override
	String getPath() {
		return "users/register.json";
	}

	@Override
	void onRefused(String message) {
		Utilities.graphicalToast(this, message, null, null, null);
	}
}
