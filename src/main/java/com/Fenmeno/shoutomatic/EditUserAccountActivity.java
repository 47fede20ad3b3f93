package com.Fenmeno.shoutomatic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in user's profile, uploads it as a multipart PUT, and lets the user replace the
 * avatar from the gallery or the camera.
 */
public class EditUserAccountActivity extends SherlockActivity {

	/**
	 * Returns the activity itself, so code inside anonymous listeners can pass it where a Context
	 * is needed; there, `this` would be the listener.
	 */
	final public Context getClassActivity(){
		return this;
	}

	ImageView userThumbnail;
	TextView changeImage;
	TextView removeImage;
	EditText firstName;
	EditText lastName;
	EditText location;
	EditText website;
	EditText bio;
	Button saveProfile;
	Button cancelProfile;
	protected ImageLoader imageLoader;
	
	Vibrator feedBack;

	/**
	 * Static, so it is shared by every instance of this activity and reassigned on each onCreate.
	 */
	private static User user;

	ActionBar ab;
	String curUser;
	Boolean authed;
	Boolean userIsSelf;

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_IMAGE_REQUEST_CODE = 101;

	public File imageFileHandle;
	public Uri newImageUri;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_account);

		feedBack = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		userThumbnail = (ImageView) findViewById(R.id.userThumbnail);
		changeImage = (TextView) findViewById(R.id.changeImage);
		removeImage = (TextView) findViewById(R.id.removeImage);
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		location = (EditText) findViewById(R.id.location);
		website = (EditText) findViewById(R.id.website);
		bio = (EditText) findViewById(R.id.bio);
		saveProfile = (Button) findViewById(R.id.saveProfile);
		cancelProfile = (Button) findViewById(R.id.cancelProfile);

		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Instantiate context for the activity
		Context curContext = getBaseContext();

		//
		// Find the active user so we can populate his profile
		// 
		UserAuthenticationManager.sharedManager();
		// A null user means nobody is signed in: the form is left unbound and MainActivity is
		// started instead.
		user = UserAuthenticationManager.authenticatedUser;
		curUser = null;
		userIsSelf = false;
		authed = false;

		// Has the user been authenticated and is the current user the 
		// authenticatedUser?
		if (user == null){
			
			// App User and Shouter are null. User was not authenticated from Home
			Utilities.graphicalToast(this, "There was an Error - Profile ID is " +
					"blank - App User and Shouter is null!", null, null, null);
			
			// Move the user to the home page
			// Set up the Intent to take the user back to Home
			Intent goBackHome = new Intent(this, MainActivity.class);
			
			// Set up the flags on the Intent
			goBackHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// And here we GO!
			startActivity(goBackHome);
			
		}else{

			// User has been authenticated, set vars
			authed = true;
			userIsSelf = true;
			curUser = user.identifier;

			if (user.firstName != null && user.firstName.compareTo("") != 0){
				firstName.setText(user.firstName);
			}
			
			if (user.lastName != null && user.lastName.compareTo("") != 0){
				lastName.setText(user.lastName);
			}
			
			if (user.location != null && user.location.compareTo("") != 0){
				location.setText(user.location);
			}
			
			// Website and bio are skipped when null or the literal text "null"; an empty string is
			// still set. First name, last name and location are instead skipped when empty.
			if (user.websiteURL != null && user.websiteURL.compareTo("null") != 0){
				website.setText(user.websiteURL);
			}
			
			if (user.bio != null && user.bio.compareTo("null") != 0){
				bio.setText(user.bio);
			}
			
			saveProfile.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					feedBack.vibrate(50);
					saveProfile();
				}
			});

			cancelProfile.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});


			changeImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { 
					feedBack.vibrate(50);

					// Stopping the loader before swapping the image keeps a pending avatar load
					// from landing on the thumbnail afterwards.
					if (imageLoader != null){ 
						imageLoader.stop(); 
					}

					imageLoader = null;
					// Shows the placeholder first, so the thumbnail keeps it if the user cancels
					// the picker.
					removeImage(v);
					changeImage(v);
				}
			});


			removeImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { 
					feedBack.vibrate(50);
					removeImage(v);
				}
			});


			// After recreation only the camera file handle is restored. The image loader is not
			// created again, so imageLoader stays null and the avatar URL is not reloaded.
			if (savedInstanceState != null){

				String imageFileString = savedInstanceState.getString("imageFileString");

				// The key is only saved when an image file was in use
				if (imageFileString != null){
					File file = new File(imageFileString);

					if (file.exists()){
						imageFileHandle = file;
					}
				}

			}else{

				//
				// Create default options which will be used for every
				//  displayImage(...) call if no options will be passed to this method
				//
				imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(curContext));

				//
				// Capture the user's current avatar into the ImageView object. Until another
				// picture is chosen, the avatar counts as unchanged, like the placeholder.
				//
				removeImage(userThumbnail);
				imageLoader.displayImage(
						user.avatarURL, 
						userThumbnail);

			}
		}
	}

	/**
	 * Keeps the camera output path across recreation. The CAPTURE branch of onActivityResult needs
	 * imageFileHandle and reports an error when it is null.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Persist the image file if necessary for life-cycle
		if (imageFileHandle != null){
			savedInstanceState.putString("imageFileString", imageFileHandle.toString());			
		}

		super.onSaveInstanceState(savedInstanceState);
	}


	private void saveProfile(){

		// Runs the upload off the UI thread. It reads the form fields and the thumbnail from this
		// thread and starts the next activity from it too.
		new Thread() {
			public void run() {
				try {

					URL shoutomaticURL = new URL(String.format("%susers/current.json", Constants.API_URL));

					String lineEnd = "\r\n";
			        String twoHyphens = "--";

			        // The boundary text must never appear inside any field value, or the server
			        // will split the body in the wrong place.
			        String boundary =  "-------------------a9d8vyb89089dy70";

					HttpURLConnection conn = (HttpURLConnection) shoutomaticURL.openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setConnectTimeout(60 * 1000);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);  
					conn.addRequestProperty("AUTHORIZATION", UserAuthenticationManager.apiKey);
					
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					
					dos.writeBytes(twoHyphens + boundary + lineEnd);
	                // The typed texts go as UTF-8.
	                dos.write(("Content-Disposition: form-data; name=\"first_name\"" + lineEnd+lineEnd+firstName.getText().toString() + lineEnd+twoHyphens + boundary + lineEnd).getBytes("UTF-8"));
	                
	                dos.write(("Content-Disposition: form-data; name=\"last_name\"" +lineEnd+lineEnd+lastName.getText().toString() + lineEnd+twoHyphens + boundary + lineEnd).getBytes("UTF-8"));
	            
	                dos.write(("Content-Disposition: form-data; name=\"location\"" +lineEnd+lineEnd+location.getText().toString() + lineEnd+twoHyphens + boundary + lineEnd).getBytes("UTF-8"));
	            
	                dos.write(("Content-Disposition: form-data; name=\"website\"" +lineEnd +lineEnd+website.getText().toString() + lineEnd+twoHyphens + boundary + lineEnd).getBytes("UTF-8"));
	            
	                dos.write(("Content-Disposition: form-data; name=\"bio\"" +lineEnd+lineEnd+bio.getText().toString() + lineEnd +twoHyphens + boundary + lineEnd).getBytes("UTF-8"));
	                
	                // A fixed version value is sent with every save.
	                dos.writeBytes("Content-Disposition: form-data; name=\"version\"" +lineEnd+lineEnd+ "1.4");
	                
	                Integer imageId = (Integer) userThumbnail.getTag();
	                
	                // A thumbnail with no tag counts as 0. Only a tag equal to the placeholder
	                // drawable id leaves out the avatar part.
	                int imageIdInt = imageId == null ? 0 : imageId;
	                if(imageIdInt != R.drawable.frog){
	                
		                Bitmap bm = ((BitmapDrawable)userThumbnail.getDrawable()).getBitmap();
		
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();          
		                // Compresses to JPEG at quality 50 before upload.
		                bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object   
		                byte[] b = baos.toByteArray();  
		            		
			                dos.writeBytes(lineEnd+twoHyphens + boundary + lineEnd);
			                dos.writeBytes("Content-Disposition: form-data; name=\"avatar\";"+" filename=\"" + "image.jpg" + "\"" + lineEnd);
			                dos.writeBytes("Content-Type: image/jpg" + lineEnd + lineEnd);
			                dos.write(b);
	                }
	                // The closing delimiter is the boundary followed by two hyphens.
	                dos.writeBytes(lineEnd+twoHyphens + boundary + twoHyphens + lineEnd);
	                dos.flush(); 

					// HttpURLConnection throws IOException here for error statuses. Those end up
					// in the handler below, which logs them and tells the user.
					InputStreamReader is = new InputStreamReader(conn.getInputStream(), "UTF-8");

					int ch;
					StringBuffer b =new StringBuffer();
					while( ( ch = is.read() ) != -1 ){
						b.append( (char)ch );
					}
					String s=b.toString();

					// Only a 200 replaces the cached user and opens the profile. If the JSON does
					// not parse, the old user is kept and the profile still opens.
					if(conn.getResponseCode() == 200){	
						try {					
							UserAuthenticationManager.authenticatedUser = new User(new JSONObject(s));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Intent goProfile = new Intent(EditUserAccountActivity.this, UserProfileActivity.class);
						goProfile.putExtra("shouter_id", UserAuthenticationManager.authenticatedUser.identifier);
						goProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(goProfile);
						
					}

				} catch (MalformedURLException ex) {
					Utilities.debug("d","shoutomatic", "URL error: " + ex.getMessage(), ex);
				} catch (IOException ioe) {
					Utilities.debug("d","shoutomatic", "IO error: " + ioe.getMessage(), ioe);
					runOnUiThread(new Runnable() {
						public void run() {
							Utilities.graphicalToast(EditUserAccountActivity.this, "Sorry, there was a problem saving your Profile.", null, null, null);
						}
					});
				}
			}
		}.start();

	}

	public void changeImage(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Image Source");
		builder.setPositiveButton("Gallery", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {

				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_IMAGE_REQUEST_CODE);   

				dialog.dismiss();
			}
		});
		builder.setNeutralButton("Camera", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
				// create Intent to take a picture and return control to the calling application
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

				try {
					// If creating the file fails, the intent is still sent without EXTRA_OUTPUT,
					// and imageFileHandle keeps its previous value.
					imageFileHandle = Utilities.createNewImageFileHandle(true);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFileHandle)); // set the image file name
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}

				// start the image capture Intent
				startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void removeImage(View v){
		userThumbnail.setImageResource(R.drawable.frog);
		userThumbnail.setTag(R.drawable.frog);
	}

	/**
	 * Both image paths decode the file, downsample it against free memory, rotate it and show it.
	 * Only the camera path retries and adds the result to the gallery.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Integer orientation = null;
		int postRotate = 0;

		if (resultCode == RESULT_OK) {

			switch (requestCode){ // Switch on type of picture
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:

				if (imageFileHandle == null){
					Utilities.graphicalToast(getClassActivity(), 
							String.format("Unable to retrieve camera image or picture length zero! RequestCode: %s", requestCode), null, null, null);
				}else{

					//
					// Start popup to throw up the "Loading..." graphic
					//
					ProgressDialog progressDialog = Utilities.createProgressDialog(getClassActivity());

					//
					// Define a loop for a maximum of 10 seconds to do the following:
					//	* Use the file size and the calculated available memory to determine a reduction in the size
					//		using two searches to bring both the byte count of data sent vs memory usage do-able on handset
					//	* Rotate loaded image based on the camera's orientation on the handset and show the image
					//
					int x = 0;
					boolean gotData = false;
					// Makes up to 5 attempts, sleeping 2 s before each retry. This callback runs on
					// the UI thread, so the first attempt does not wait.
					while (x < 5 && gotData == false){

						//
						// Try to get the image up to 5 times over up to 10 seconds to allow the system to write out the
						//  physical file
						//
						x++;

						// Pause to allow the system to finish writing the image file
						try {
							if (x > 1) Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						try{

							try {
								ExifInterface exif = new ExifInterface(imageFileHandle.getAbsolutePath());
								orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
								Utilities.debug("e","shoutomatic", String.format("Orientation: %s", orientation));
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Map the EXIF orientation to a rotation, offset by the camera's orientation
							if (orientation != null){
								// Each EXIF case adds an offset of 0, 90, 180 or 270 to
								// CAMERA_ORIENTATION. This path does not wrap values of 360 or
								// more. Matrix.postRotate treats 450 the same as 90.
								switch (orientation){
								case ExifInterface.ORIENTATION_ROTATE_90:
									postRotate = 0 + Constants.CAMERA_ORIENTATION;
									break;
								case ExifInterface.ORIENTATION_ROTATE_180:
									postRotate = 90 + Constants.CAMERA_ORIENTATION;
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									postRotate = 180 + Constants.CAMERA_ORIENTATION;
									break;
								case ExifInterface.ORIENTATION_NORMAL:
									postRotate = 270 + Constants.CAMERA_ORIENTATION;
									break;
								default:
									postRotate = Constants.CAMERA_ORIENTATION + 0;
									break;
								}
							}
							
							//
							// Ok, ready to reduce and display the bitmap into the user's thumbnail...
							//

							// Rough estimate of the decoded size from the file length
				            long fileLen = imageFileHandle.length();
				            // Multiplies the file length by 16 as a guess at the decoded size. For
				            // example, a 2,000,000-byte file gives 32,000,000.
				            fileLen *= 16L;
						
							long tempLen;
							int scalek = 0;
							int cscale = 1; // use to scale image lengthwise or share here and use again in next loop
							long memAvailable = (long) Utilities.getFreeMemory();
							
							tempLen = fileLen;
							// Halves at most 4 times, giving 2, 4, 8 or 16, and stops once the
							// estimate fits. With 32,000,000 estimated and 10,000,000 free, 2
							// leaves 16,000,000 and 4 leaves 8,000,000, so inSampleSize becomes 4.
							for (int i = 1; (tempLen) > (memAvailable) && (i <= 4); i++){
								cscale = (int) Math.pow(2, (scalek+=1)); // raise 2 to the power of scalek
								tempLen = fileLen / cscale;
							}

							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
							
							// Downsample by the computed factor
							bmOptions.inSampleSize = cscale;

							// Load up the bitmap with the reduced sample size
							Bitmap image = BitmapFactory.decodeFile(imageFileHandle.getAbsolutePath(), bmOptions);

							// Recalculate the image's impact on the ambient memory
							long imageLen = (long) image.getHeight() * image.getWidth() * 16L;
							tempLen = imageLen;

							// Reset the cscale var for iteration on dimensional proportions of bitmap
							cscale = 1;
							scalek = 0;
							
							// Dividing the width and height by cscale divides the size by cscale
							// squared: step 1 by 4, step 2 by 16, step 3 by 64 and step 4 by 256.
							for (int i = 1; (tempLen) > (memAvailable) && (i <= 4); i++){
								cscale = (int) Math.pow(2, (scalek+=1)); // raise 2 to the power of scalek
								tempLen = imageLen / ((long) cscale * cscale);
							}

							if (cscale > 1){

								int iHeight = image.getHeight() / cscale;
								int iWidth = image.getWidth() / cscale;

								// Resize Bitmap
								Bitmap tempBitmap = Bitmap.createScaledBitmap(image, iWidth, iHeight, false);
								// Clears the source once the scaled copy exists. This keeps at
								// most two full bitmaps alive at a time.
								Utilities.clearBitmap(image);
								
								Matrix matrix = new Matrix();
								matrix.postRotate(postRotate);
								image = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);

								// Recycle prev bitmap, unless createBitmap handed back the same one
								if (image != tempBitmap) Utilities.clearBitmap(tempBitmap);
								
							}else{

								Matrix matrix = new Matrix();
								matrix.postRotate(postRotate);
								Bitmap unrotated = image;
								image = Bitmap.createBitmap(unrotated, 0, 0, unrotated.getWidth(), unrotated.getHeight(), matrix, false);

								// Recycle prev bitmap, unless createBitmap handed back the same one
								if (image != unrotated) Utilities.clearBitmap(unrotated);

							}
							// Show the rotated image
							userThumbnail.setImageBitmap(image);
							userThumbnail.setTag(null);

							// Add image to gallery
							addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), image, null));

							userThumbnail.setImageBitmap(image);

							// Temporarily keep the progress dialog by waiting
							// a second or so for UI load latency.
							try {
								// Sleeps another second on the UI thread before leaving the loop.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Stop the loop
							gotData = true;

						}catch (java.lang.OutOfMemoryError e){

							Utilities.debug("e", "Shoutomatic", e.getMessage());
							// Ends the loop at once. gotData stays false, so the failure toast is
							// shown.
							x = 6;

						}catch (Exception e){

							continue;

						}
					}
					
					if (!gotData){

						Utilities.graphicalToast(getClassActivity(), 
								String.format("Unable to add image to gallery!"), 
								null, null, null);

					}

					progressDialog.dismiss();
				}

				break;

			case SELECT_IMAGE_REQUEST_CODE:
				// If the cursor is null or the DATA column is missing, a NullPointerException
				// follows. The outer catch reports it with a toast.
				Uri selectedImageUri = data.getData();

				try {
					Utilities.debug("d", "shoutomatic", selectedImageUri.toString());

					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String imagePath = cursor.getString(columnIndex);

					cursor.close();

					File file = new File(imagePath);
					try {
						ExifInterface exif = new ExifInterface(file.getAbsolutePath());
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						Utilities.debug("e","shoutomatic", String.format("Orientation: %s", orientation));
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Map the EXIF orientation to a rotation, offset by the camera's orientation
					if (orientation != null){
						switch (orientation){
						case ExifInterface.ORIENTATION_ROTATE_90:
							postRotate = 0 + Constants.CAMERA_ORIENTATION;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							postRotate = 90 + Constants.CAMERA_ORIENTATION;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							postRotate = 180 + Constants.CAMERA_ORIENTATION;
							break;
						case ExifInterface.ORIENTATION_NORMAL:
							postRotate = 270 + Constants.CAMERA_ORIENTATION;
							break;
						default:
							postRotate = Constants.CAMERA_ORIENTATION + 0;
							break;
						}
						
						// Keep the rotation below a full turn
						if (postRotate >= 360) { postRotate -= 360; }
					}

					// Set the imageHandle for tracking:
					imageFileHandle = null;
					// Set for the post reduction routine (which checks for null)
					if (file.exists()){
						imageFileHandle = file;
					}

					if (imageFileHandle != null){

						// Gallery errors are logged only. Unlike the camera path, nothing is
						// retried or shown to the user.
						try {
								//
								// Ok, ready to reduce and display the bitmap into the user's thumbnail...
								//

								// Rough estimate of the decoded size from the file length
					            long fileLen = imageFileHandle.length();
					            fileLen *= 16L;
					            
								long tempLen;
								int scalek = 0;
								int cscale = 1; // use to scale image lengthwise or share here and use again in next loop
								long memAvailable = (long) Utilities.getFreeMemory();
								
								tempLen = fileLen;
								for (int i = 1; (tempLen) > (memAvailable) && (i <= 4); i++){
									cscale = (int) Math.pow(2, (scalek+=1)); // raise 2 to the power of scalek
									tempLen = fileLen / cscale;
								}

								BitmapFactory.Options bmOptions = new BitmapFactory.Options();
								
								// Downsample by the computed factor
								bmOptions.inSampleSize = cscale;
								
								// Load up the bitmap with the reduced sample size
								Bitmap image = BitmapFactory.decodeFile(imageFileHandle.getAbsolutePath(), bmOptions);

								// Recalculate the image's impact on the ambient memory
								long imageLen = (long) image.getHeight() * image.getWidth() * 16L;
								tempLen = imageLen;
								
								// Reset the cscale var for iteration on dimensional proportions of bitmap
								cscale = 1;
								scalek = 0;
								
								for (int i = 1; (tempLen) > (memAvailable) && (i <= 4); i++){
									cscale = (int) Math.pow(2, (scalek+=1)); // raise 2 to the power of scalek
									tempLen = imageLen / ((long) cscale * cscale);
								}

								if (cscale > 1){
														
									int iHeight = image.getHeight() / cscale;
									int iWidth = image.getWidth() / cscale;
									
									// Resize Bitmap
									Bitmap tempBitmap = Bitmap.createScaledBitmap(image, iWidth, iHeight, false);
									Utilities.clearBitmap(image);
									
									Matrix matrix = new Matrix();
									matrix.postRotate(postRotate);
									image = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);

									// Recycle prev bitmap, unless createBitmap handed back the same one
									if (image != tempBitmap) Utilities.clearBitmap(tempBitmap);

								}else{

									Matrix matrix = new Matrix();
									matrix.postRotate(postRotate);
									Bitmap unrotated = image;
									image = Bitmap.createBitmap(unrotated, 0, 0, unrotated.getWidth(), unrotated.getHeight(), matrix, false);

									// Recycle prev bitmap, unless createBitmap handed back the same one
									if (image != unrotated) Utilities.clearBitmap(unrotated);
								
								}
								// Show the rotated image
								userThumbnail.setImageBitmap(image);
								userThumbnail.setTag(null);

						}catch (java.lang.OutOfMemoryError e){
								
							Utilities.debug("e", "Shoutomatic", e.getMessage());
						
						}catch (Exception e){
							
							Utilities.debug("e", "Shoutomatic", e.getMessage());
								
						}

					}else{

						Utilities.debug("e", "Shoutomatic", "imageFileHandle is null!!");

					}
				} catch (Exception file_err) {

					file_err.printStackTrace();
					Utilities.graphicalToast(getClassActivity(), 
							String.format("Error getting file! %s", file_err.getMessage()), null, null, null);

				}


				break;

			default:

				Utilities.graphicalToast(getClassActivity(), 
						String.format("Unknown location/device retrieved picture! RequestCode: %s", requestCode), null, null, null);

				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_w_quit, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int optionID = item.getItemId();

		// When not signed in, the stream item opens MainActivity. The other sign-in-only items
		// show a toast instead.
		if (optionID == R.id.stream){

			if (authed == true){
				Intent shoutStream = new Intent(this, TabsActivity.class);
				startActivity(shoutStream);
			}else{
				Intent shoutStream = new Intent(this, MainActivity.class);
				startActivity(shoutStream);
			}

			handled = true;

		}else if (optionID == R.id.direct_shouts){
			if (authed == true){
				Intent directShouts = new Intent(this, DirectShoutsActivity.class);
				startActivity(directShouts);
			}else{
				Utilities.graphicalToast(this, "Please sign in to see Direct Shouts.", null, null, null);
			}

			handled = true;

		}else if (optionID == R.id.record_shout){

			if (authed == true){

				Intent recordShout = new Intent(this, RecordShoutActivity.class);
				startActivity(recordShout);

			}else{

				Utilities.graphicalToast(this, "Please sign in to Shout.", null, null, null);
			}

			handled = true;

		}else if (optionID == R.id.search_shouts){

			if (authed == true){
				Intent searchShouts = new Intent(this, SearchShoutsActivity.class);
				startActivity(searchShouts);
			}else{
				Utilities.graphicalToast(this, "Please sign in to Search Shouters and Shouts.", null, null, null);
			}

			handled = true;

		}else if (optionID == R.id.user_profile){

			// Opens the profile of curUser, which is null when nobody is signed in.
			Intent userProfile = new Intent(this, UserProfileActivity.class);
			userProfile.putExtra("fromTab", true);
			userProfile.putExtra("shouter_id", curUser);
			startActivity(userProfile);

			handled = true;

		}else if (optionID == Constants.ANDROID_HOME){

			// Close out this view and return back to the previous
			finish();

			handled = true;


		}else if (optionID == R.id.quit_app){

			// Goes to the launcher's home screen. This activity is not finished.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			handled = true;
		}

		return handled;
	}

	/**
	 * Add the image file to the media store and notify the media scanner.
	 * @param file
	 */
	protected void addImageToMediaLibrary(File file){
		ContentValues values = new ContentValues(4);
		long current = System.currentTimeMillis();

		values.put(MediaStore.Images.Media.TITLE, file.getName());
		// DATE_ADDED is stored in seconds, so the milliseconds are divided by 1000 and then cast
		// to int.
		values.put(MediaStore.Images.Media.DATE_ADDED, (int) (current / 1000));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

		ContentResolver contentResolver = getContentResolver();

		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri newUri = Utilities.insertIntoMediaLibrary(contentResolver, base, values);

		// Broadcasts the content URI returned by insert. That URI is null if the insert is
		// rejected.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

		// The added URI is shown only when Constants.LOCAL_DEV is set.
		if (Constants.LOCAL_DEV){
			Utilities.graphicalToast(getClassActivity(),"Added File " + newUri, null, null, null);
		}
	}
}
