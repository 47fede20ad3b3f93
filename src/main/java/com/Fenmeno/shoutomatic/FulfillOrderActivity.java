/*
 * Reuses the recording screen to fulfil an order. It shows the order's message above the recorder
 * and offers a publish action. Publishing is allowed only once the inherited recording file
 * exists. It vibrates and calls completeOrder, which posts a multipart form on a background
 * thread: the order title, type "c", the order id, the recorded audio and a version field, sent to
 * shouts/create.json. On an HTTP 200 reply, the order's new status is read from the returned
 * shouter's commerce data, and the order is passed to the authenticated user's commerce object.
 */
package com.Fenmeno.shoutomatic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillOrderActivity extends RecordShoutActivity {
	
	Order mOrder;
	TextView orderTextView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout section is made visible here so the order text shows above the recorder.
		findViewById(R.id.textViewLayout).setVisibility(View.VISIBLE);
		orderTextView = (TextView)findViewById(R.id.orderTextView);
		// The "order" extra must carry a parcelable Order, because its message is read on the next
		// line.
		mOrder = getIntent().getExtras().getParcelable("order");
		orderTextView.setText(mOrder.message);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.publish_shout, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnStatus = false;
		int optionID = item.getItemId();
		
		if (optionID == R.id.publish) {
			// file is the recording inherited from RecordShoutActivity; publishing without it only
			// shows a toast.
			if(!file.exists()) {
				Toast.makeText(this, "Record a shout first!", Toast.LENGTH_LONG).show();
			} else {
				// Gives a 50 ms vibration as feedback before the upload starts.
				feedBack.vibrate(50);
				completeOrder();
				returnStatus = true;
			}
		} else if (optionID == Constants.ANDROID_HOME) {
			finish();
			returnStatus = true;
		}
		
		return returnStatus;
	}

	private void completeOrder() {
		// The upload runs on its own thread so the network calls stay off the UI thread. It only
		// updates mOrder and the shared manager and touches no views.
		new Thread() {
			public void run() {
				try {
					
					//Some vars for connecting with the server
					URL shoutomaticURL   = new URL(String.format("%sshouts/create.json", Constants.API_URL));
					String lineEnd       = "\r\n";
					String twoHyphens    = "--";
					// The delimiter marks the edges of each part, so its text must not occur
					// inside any part's body.
					String boundary      = "-------------------a9d8vyb89089dy70";
					HttpURLConnection conn = (HttpURLConnection) shoutomaticURL.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					// The connect timeout is 60 seconds; no read timeout is set.
					conn.setConnectTimeout(60000);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
					conn.addRequestProperty("AUTHORIZATION", UserAuthenticationManager.sharedManager().apiKey);
					
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

					// Each part is the "--" plus boundary line, a header, a blank line, then the
					// body. The CRLF written before each later delimiter belongs to that
					// delimiter, not to the previous body.
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"shout_name\"");
					dos.writeBytes(lineEnd + lineEnd);
					// The title is encoded as UTF-8 bytes because writeBytes keeps only the low
					// byte of each char; the id and other values written with writeBytes rely on
					// being plain ASCII.
					dos.write(mOrder.title.getBytes("UTF-8"));

					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"shout_type\"");
					dos.writeBytes(lineEnd + lineEnd);
					dos.writeBytes("c");
					
					//The ID of the order this shout fulfills
					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"id\"");
					dos.writeBytes(lineEnd + lineEnd);
					dos.writeBytes(mOrder.identifier);
					
					// The audio is the recording this screen made.
					File audioFile = file;
					
					// The buffer is sized to the whole recording, cast to int.
					byte[] audioBytes = new byte[(int)audioFile.length()];
					
					try {
						BufferedInputStream buf = new BufferedInputStream(new FileInputStream(audioFile));
						buf.read(audioBytes, 0, audioBytes.length);
						buf.close();
						
						// The file part is written only after reading the file succeeds. If
						// reading throws, the request goes on with the version part and no audio.
						dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
						// The part's filename is tempShout.tempID plus ".3gp".
						dos.writeBytes(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s.3gp\"", tempShout.tempID));
						dos.writeBytes(lineEnd);
						dos.writeBytes("Content-Type: application/3gp");
						dos.writeBytes(lineEnd + lineEnd);
						dos.write(audioBytes);
						
					}  catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					
					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"version\"");
					dos.writeBytes(lineEnd + lineEnd);
					dos.writeBytes("1.4");
					
					// The closing delimiter is the boundary followed by two hyphens.
					dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

					dos.flush();
					// The response is read before the status is checked. For error statuses
					// HttpURLConnection throws IOException here, which is logged below.
					InputStream inputStream = conn.getInputStream();
					StringBuffer responseBuffer = new StringBuffer();
					int ch;
					// Each byte read becomes one char in the buffer.
					while ( (ch = inputStream.read()) != -1) {
						responseBuffer.append((char)ch);
					}
					
					String responseText = responseBuffer.toString();
					
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject json;
						try {
							// The status sits at shouter.commerce.personal_shouts.sold.<order
							// id>.status. If any key is missing, the JSONException leaves
							// mOrder.status unchanged and orderFulfilled is not called.
							json = new JSONObject(responseText);
							// Now Update this Order to the completed state (sold = dictionary of completed orders in commerce)
							mOrder.status = json.getJSONObject("shouter").getJSONObject("commerce")
									.getJSONObject("personal_shouts").getJSONObject("sold")
									.getJSONObject(mOrder.identifier).getString("status");
							UserAuthenticationManager.sharedManager().authenticatedUser.commerce.orderFulfilled(mOrder);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				} catch (MalformedURLException ex) {
					Utilities.debug("d", "shoutomatic", "URL error: " + ex.getMessage(), ex);
				}
				catch (IOException ioe) {
					Utilities.debug("d", "shoutomatic", "IO error: " + ioe.getMessage(), ioe);
				}
			}
		}.start();
	}
}
