/*
 * Lets the user finish a draft shout received as a TempShout extra: edit its title, attach and
 * rotate a picture from the gallery or camera, pick a place by dragging a map, and set a redirect
 * URL, then publish it or hand it back to RecordShoutActivity. The draft in mTempShout is the
 * state every handler reads and writes, and it is passed on by goBack or TempShout.postShout.
 * Panels are switched by calling resetUIScreen, which hides every panel and shows the main row,
 * and then showing one panel, while saveStatus records which panel is open. onCreate must run
 * setDefaultLocation before setUpMapIfNeeded, because the map marker is placed at the position and
 * creator name that setDefaultLocation fills in. Camera and gallery results come back through
 * onActivityResult, which decodes, downsamples, rotates and saves the picture, then points the
 * draft's image at the saved copy.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.excepthandler.DefaultExceptionHandler;
import com.Fenmeno.shoutomatic.util.TouchableWrapper;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that edits one draft shout; it is also the TouchableWrapper callback, so the end of a
 * map drag calls onUpdateMapAfterUserInteraction here.
 */
public class SaveShoutActivity extends SherlockFragmentActivity implements 
														TouchableWrapper.UpdateMapAfterUserInteraction
{
	/**
	 * Fetched lazily from the map fragment by setUpMapIfNeeded; goBack sets it back to null, so
	 * code that runs later must not assume it is set.
	 */
	private GoogleMap																mMap;
	
	public BitmapFactory															bmf;
	
	/**
	 * File the camera writes its full-size picture into, or the gallery file that was resolved;
	 * its path survives recreation through the "imageFileString" key in onSaveInstanceState.
	 */
	public File																		imageFileHandle;
	/**
	 * Camera position applied when the map panel opens; setDefaultLocation builds it and each
	 * finished drag replaces it with the map's current position.
	 */
	public CameraPosition															shoutMapCenter;
	/**
	 * Holds one of the SAVE_STATUS_* values below; of these, onResume acts only on
	 * SAVE_STATUS_SHOW_PICTURE, by restoring the image editing buttons.
	 */
	public int																		saveStatus;
	public IntentFilter																filter;
	/**
	 * Filled by setURL with the parsed redirect address before its string form is copied into the
	 * draft.
	 */
	public URI																		shoutPostURL								= null;		
	public BroadcastReceiver														mReceiver;
	public IntentFilter																scanIntentFilter;
	public BroadcastReceiver														mMediaScannerReceiver;
	/**
	 * Location object that carries the chosen place; the save-location button and publish write
	 * the map's target coordinates into it, and goBack or publish copies it into the draft.
	 */
	public android.location.Location												location;
	public Handler																	scannerHandler;
	public Vibrator																	feedBack;
	public InputMethodManager														mgr;
	public LocationManager															lm;
	public LocationListener															locationListener;
	/**
	 * Whether the chosen place goes with the shout; goBack and publish attach location only when
	 * this is true.
	 */
	public Boolean																	wantsLocation								= false;
	private LatLng																	shoutGMLocation;
	private Marker																	shoutMarker;
	private MediaScannerConnection													mScanner;
	/**
	 * Start at zero; setDefaultLocation replaces them with the draft's coordinates, the last known
	 * fix or the defaults in Constants.
	 */
	private Double																	lat											= 0.0;
	private Double																	lng											= 0.0;
	private SupportMapFragment														mapFrag;
	
	/**
	 * Static copy of UserAuthenticationManager.authenticatedUser taken in onCreate; setURL and
	 * publish read its redirect and socialSharing data.
	 */
	public static User																authenticatedUser;
	public Boolean																	userIsSelf									= false;
	/**
	 * Static screen size, written in onCreate from the raw display size when the reflective calls
	 * succeed.
	 */
	public static int																widthPixels									= 0;
	public static int																heightPixels								= 0;
	public String																	creatorName;
	
	/**
	 * Panel states kept in saveStatus: reset is the main row, then the picture panel, a shown
	 * picture, the map and the URL editor.
	 */
	private static final int														SAVE_STATUS_RESET							= 0;
	private static final int														SAVE_STATUS_TAKE_PICTURE					= 1;
	private static final int														SAVE_STATUS_SHOW_PICTURE					= 2;
	private static final int														SAVE_STATUS_SHOW_MAP						= 3;
	private static final int														SAVE_STATUS_SHOW_URL						= 4;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
	 * how the returned data is handled.
	 */
	private static final int														RESULT_LOAD_IMAGE							= 0;
	private static final int														RESULT_TAKE_PICTURE							= 1;
	private static final int														RESULT_STORED_IMAGE							= 2;
	private static final int														RESULT_DONE_SCANNING						= 3;
	private static final int														RESULT_SOCIAL_SHARING_SET					= 4;
	/**
	 * Public key name for a shout path extra.
	 */
	public static final String														SHOUT_PATH									= "ShoutPath";

	OverlayItem																		overlayItem;
	MapController																	controller;
	private Boolean																	mapAvailable;

	Button																			postShoutURLDoneButton;
	Button																			postShoutURLCancelButton;
	Button																			buttonLoadPicture;
	Button																			buttonOpenCamera;
	Button																			buttonCancelCamera;
	Button																			buttonRotateImageLeft;
	Button																			buttonRotateImageRight;
	Button																			buttonRemoveImage;
	Button																			buttonSaveImage;
	Button																			buttonClearLocation;
	Button																			buttonSaveLocation;
	ImageButton																		chooseShoutPicture;
	ImageButton																		shoutLocationButton;
	ImageButton																		urlButton;
	ImageButton																		buttonSocialShares;
	ImageView																		shoutImageView;
	ActionBar																		ab;
	View																			shoutMapView;
	View																			shoutMapButtonView;
	/**
	 * Set once setDefaultLocation has built a map center; it stops that method from looking up the
	 * device location again when the draft already supplied one.
	 */
	public Boolean																	defaultLocationSet							= false;
	/**
	 * The draft being edited, read from the "temp_shout" intent extra; every panel stores its
	 * result here.
	 */
	private TempShout																mTempShout;
	EditText																		shoutTitle;
	EditText																		postShoutURL;
	TextView																		characterLimit;
	TextView																		characterCurrent;
	TextWatcher																		mTextEditorWatcher;
	/**
	 * Starts as "public", becomes "direct" when the draft has a target and "reply" when it has a
	 * reply identifier; the reply check runs second, so it wins when both are set.
	 */
	private String																	shoutType									= "public";
	/**
	 * Filled during publish with one entry per share link found in the user's socialSharing JSON;
	 * it is never cleared, so each publish adds to it.
	 */
	private ArrayList<UserProfileActivity.SiteInformation>							mUserSites									= new ArrayList<UserProfileActivity.SiteInformation>();
	public Boolean authed = false;
	/**
	 * False at construction, so onCreate picks the no-share layout; every use of
	 * buttonSocialShares sits behind this flag, because that button is only looked up when the
	 * flag is true.
	 */
	public Boolean showSharing = false;

	
	/* (non-Javadoc)
	 * Set up the views and listeners and check whether a user is authenticated
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen, reads the draft and user, wraps the map for drag callbacks, places
		// the default location and marker, and wires every button; listeners only fire after this
		// returns, so they may rely on all views being found here.
		super.onCreate(savedInstanceState);
		
		// The two layouts differ in the social sharing button; both must supply every other view
		// id looked up below.
		if (false == showSharing)
		{
			setContentView(R.layout.save_shout_activity_no_share);
		}
		else
		{
			setContentView(R.layout.save_shout_activity);
		}
		
		// sharedManager is called for its effect before the static authenticatedUser is read; a
		// null user leaves authed and userIsSelf false.
		UserAuthenticationManager.sharedManager();
		authenticatedUser = UserAuthenticationManager.authenticatedUser;
		
		if(authenticatedUser != null)
		{
			authed = true;
			userIsSelf = true;
		}
		
		feedBack = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This listener ignores every update; it exists so onResume can register and onPause can
		// remove it, while positions are actually read with getLastKnownLocation.
		locationListener = new LocationListener()
		{

			@Override
			public void onLocationChanged(android.location.Location location)
			{
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				
			}
			
		};
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16*1024];
		options.inPurgeable = true;
		
	    WindowManager w = getWindowManager();
	    Display d = w.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    widthPixels = metrics.widthPixels;
	    heightPixels = metrics.heightPixels;
	    // includes window decorations (statusbar bar/menu bar)
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	    	try 
	    	{
	    	    Point realSize = new Point();
	    	    Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
	    	    widthPixels = realSize.x;
	    	    heightPixels = realSize.y;
	    	} 
	    	catch (Exception ignored) 
	    	{
	    	}
	    }
	    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	    	// On API 14 to 16 the raw width and height come from the reflective getRawWidth and
	    	// getRawHeight calls instead, with failures ignored the same way.
	    	try 
	    	{
	    	    widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
	    	    heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
	    	} 
	    	catch (Exception ignored)
	    	{
			}
	    		
	    }
	    
		// The intent must carry a "temp_shout" extra; it is dereferenced at once, so without one
		// onCreate throws a NullPointerException.
		mTempShout = (TempShout) getIntent().getParcelableExtra("temp_shout");
		if(mTempShout.targetIdentifier != null)
		{
			shoutType = "direct";
		}
		if(mTempShout.replyIdentifier != null)
		{
			shoutType = "reply";
		}
		
		if(true == showSharing)
		{
			buttonSocialShares = (ImageButton)findViewById(R.id.socialSharesButton);
		}
		
		chooseShoutPicture = (ImageButton)findViewById(R.id.cameraButton);
		shoutLocationButton = (ImageButton)findViewById(R.id.locationButton);
		urlButton = (ImageButton)findViewById(R.id.urlButton);
		
		buttonOpenCamera = (Button)findViewById(R.id.buttonOpenCamera);
		buttonLoadPicture = (Button)findViewById(R.id.buttonLoadPicture);
		buttonCancelCamera = (Button)findViewById(R.id.buttonCancelCamera);
		buttonRotateImageLeft = (Button)findViewById(R.id.buttonRotateImageLeft);
		buttonRotateImageRight = (Button)findViewById(R.id.buttonRotateImageRight);
		buttonRemoveImage = (Button)findViewById(R.id.buttonRemoveImage);
		buttonSaveImage = (Button)findViewById(R.id.buttonSaveImage);
		
		buttonClearLocation = (Button)findViewById(R.id.buttonClearLocation);
		buttonSaveLocation = (Button)findViewById(R.id.buttonSaveLocation);
		
		postShoutURLDoneButton = (Button)findViewById(R.id.postShoutURLDoneButton);
		postShoutURLCancelButton = (Button)findViewById(R.id.postShoutURLCancelButton);
		shoutImageView = (ImageView)findViewById(R.id.shoutPictureThumbnail);
		
		shoutMapView = findViewById(R.id.layoutMap);
		shoutMapButtonView = findViewById(R.id.layoutMapButtons);
		
		shoutTitle = (EditText)findViewById(R.id.shoutTitle);
		postShoutURL = (EditText)findViewById(R.id.postShoutURL);
		
		characterLimit = (TextView)findViewById(R.id.characterLimit);
		characterCurrent = (TextView)findViewById(R.id.characterCurrent);
		
		mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Both layouts must hold the save_shout_map fragment; its view is dereferenced immediately
		// below.
		mapFrag = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.save_shout_map);
		// The map's view is wrapped so that the end of a drag on it moves the marker.
		View mapView = mapFrag.getView();
		// The wrapper takes the map view's place in the same parent, and this activity is passed
		// in as its callback for the end of a user interaction.
		ViewGroup mapParent = (ViewGroup) mapView.getParent();
		TouchableWrapper touchableWrapper = new TouchableWrapper(this);
		// The view must leave its old parent before addView, since an Android view can have only
		// one parent and adding it while attached throws.
		mapParent.removeView(mapView);
		touchableWrapper.addView(mapView);
		mapParent.addView(touchableWrapper);
		mapFrag.getView().setVisibility(View.INVISIBLE);
		shoutMapButtonView.setVisibility(View.INVISIBLE);
		
		// setDefaultLocation fills shoutGMLocation and creatorName, which setUpMapIfNeeded uses
		// for the marker, so this order must stay.
		setDefaultLocation();
		setUpMapIfNeeded();
		
		mTextEditorWatcher = new TextWatcher() 
		{
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		    {
		    	/*
		    	 * Do nothing
		    	 */
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) 
		    {
		        /*
		         * Do nothing
		         */
		    }

		    public void afterTextChanged(Editable s)
		    {
		        // The counter shows the title's current length after each edit.
		        characterCurrent.setText(String.valueOf(s.length()));
		    }
		    
		};
		shoutTitle.addTextChangedListener(mTextEditorWatcher);
		
		if(true == showSharing)
		{
			buttonSocialShares.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// SocialSharingActivity receives the draft; when it returns OK,
					// onActivityResult only shows a toast for this request code.
					Intent socialIntent = new Intent(SaveShoutActivity.this, SocialSharingActivity.class);
					socialIntent.putExtra("temp_shout", mTempShout);
					SaveShoutActivity.this.startActivityForResult(socialIntent, RESULT_SOCIAL_SHARING_SET);
				}
			});
		}
		
		chooseShoutPicture.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Opening the picture panel hides the main row and keyboard, then shows either the
				// current picture with rotate and remove buttons, or the gallery and camera
				// buttons when the draft has no image yet.
				feedBack.vibrate(50);
				mgr.hideSoftInputFromWindow(shoutTitle.getWindowToken(), 0);
				chooseShoutPicture.setVisibility(View.INVISIBLE);
				shoutLocationButton.setVisibility(View.INVISIBLE);
				urlButton.setVisibility(View.INVISIBLE);
				if(true == showSharing)
				{
					buttonSocialShares.setVisibility(View.INVISIBLE);
				}
				buttonCancelCamera.setVisibility(View.VISIBLE);
				if(mTempShout.image != null)
				{
					String filePath = mTempShout.image.getPath();
					File imageFile = new File(filePath);
					if(imageFile.exists())
					{
						// maxSize is the larger side of the thumbnail view; it stays 0 when the
						// view has not been laid out, and getPreview then falls back to its 300
						// pixel floor.
						int viewWidth = shoutImageView.getWidth();
						int viewHeight = shoutImageView.getHeight();
						int maxSize = 0;
						if(viewWidth > 0 || viewHeight > 0)
						{
							if(viewWidth > viewHeight)
							{
								maxSize = viewWidth;
							}
							else
							{
								maxSize = viewHeight;
							}
						}
						
						Bitmap preview = getPreview(mTempShout.image, maxSize);
						if(null != preview)
						{
							shoutImageView.setImageBitmap(preview);
						}
					}
					
					buttonRotateImageLeft.setVisibility(View.VISIBLE);
					buttonRotateImageRight.setVisibility(View.VISIBLE);
					shoutImageView.setVisibility(View.VISIBLE);
					buttonRemoveImage.setVisibility(View.VISIBLE);
				}
				else
				{
					buttonLoadPicture.setVisibility(View.VISIBLE);
					buttonOpenCamera.setVisibility(View.VISIBLE);
				}
				saveStatus = SAVE_STATUS_TAKE_PICTURE;
			}
			
		});
		
		buttonLoadPicture.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				// The chooser result returns under RESULT_LOAD_IMAGE, where the content Uri is
				// resolved to a file path through MediaStore.
				startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), RESULT_LOAD_IMAGE);
			}
		});
		
		buttonOpenCamera.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				boolean ready = Utilities.isIntentAvailable(SaveShoutActivity.this, 
						 MediaStore.ACTION_IMAGE_CAPTURE);
				if(ready)
				{
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					try
			        {
						// The camera is told to write the full-size picture into this file; when
						// the file cannot be created the intent goes out without EXTRA_OUTPUT and
						// the user is warned that only a preview will be available.
						imageFileHandle = Utilities.createNewImageFileHandle(true);
		    			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFileHandle));
		    		}
		    		catch (IOException e)
		    		{
		    			e.printStackTrace();
		    			Utilities.graphicalToast(SaveShoutActivity.this, 
		    											String.format("Unable to create file to store image! Only a preview will be available. Error: %s",
		    											  e.getMessage()), 
		    											  null, null, null);
		    		}
					boolean camAvail = Utilities.isIntentAvailable(SaveShoutActivity.this, 
						 MediaStore.ACTION_IMAGE_CAPTURE);
					if(camAvail)
					{
						saveStatus = SAVE_STATUS_TAKE_PICTURE;
						// The result comes back as RESULT_STORED_IMAGE, which decodes
						// imageFileHandle rather than reading intent data.
						startActivityForResult(cameraIntent, RESULT_STORED_IMAGE);
					}
					else
					{
						Utilities.graphicalToast(SaveShoutActivity.this, 
								String.format("Unable to start the camera.  Please make sure a camera is available."), 
								null, null, null);
					}
				}
				else
				{
					Utilities.graphicalToast(SaveShoutActivity.this, 
												String.format("There seems to be no camera, or the camera is not available."), 
												null, null, null);
				}
			}
		});
		
		buttonCancelCamera.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
			}
		});
		
		buttonSaveImage.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Keeps the picture already stored in the draft and turns the camera icon green to
				// show one is attached.
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
				chooseShoutPicture.setBackgroundResource(R.drawable.camera_green);
			}
		});
		
		buttonRemoveImage.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Drops the picture from the draft and the thumbnail; the saved file itself is
				// left in place.
				mTempShout.image = null;
				shoutImageView.setImageBitmap(null);
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
				chooseShoutPicture.setBackgroundResource(R.drawable.camera);
			}
		});
		
		buttonRotateImageLeft.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mTempShout.image != null)
				{
					// Each press decodes the draft's current file at full size, turns it 90
					// degrees left and saves a new file; addImageToMediaLibrary then points the
					// draft at that file, so a second press turns the already turned copy, giving
					// 180 degrees in all.
					Bitmap image = BitmapFactory.decodeFile(mTempShout.image.getPath());
					Matrix matrix = new Matrix();
					matrix.postRotate(-90);
					Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), rotatedBitmap, null));
					shoutImageView.setImageBitmap(rotatedBitmap);
				}
			}
		});
		
		buttonRotateImageRight.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mTempShout.image != null)
				{
					// Same as the left rotation with +90 degrees; pressing left then right saves
					// two new files and ends at the starting orientation.
					Bitmap image = BitmapFactory.decodeFile(mTempShout.image.getPath());
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), rotatedBitmap, null));
					shoutImageView.setImageBitmap(rotatedBitmap);
				}
			}
		});
		
		urlButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// When a URL is already set the cancel button is relabelled "Delete", since
				// pressing it clears the stored URL.
				if(mTempShout.redirectURL != null)
				{
					postShoutURLCancelButton.setText("Delete");
				}
				// resetUIScreen runs first so no other panel stays open, then the main row and
				// title are hidden and the URL editor replaces them.
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
				chooseShoutPicture.setVisibility(View.INVISIBLE);
				shoutLocationButton.setVisibility(View.INVISIBLE);
				if(true == showSharing)
				{
					buttonSocialShares.setVisibility(View.INVISIBLE);
				}
				urlButton.setVisibility(View.INVISIBLE);
				shoutTitle.setVisibility(View.INVISIBLE);
				characterCurrent.setVisibility(View.INVISIBLE);
				characterLimit.setVisibility(View.INVISIBLE);
				
				postShoutURL.setVisibility(View.VISIBLE);
				postShoutURLDoneButton.setVisibility(View.VISIBLE);
				postShoutURLCancelButton.setVisibility(View.VISIBLE);
				
				if(mgr != null)
				{
					mgr.showSoftInput(postShoutURL, InputMethodManager.SHOW_IMPLICIT);
				}
				saveStatus = SAVE_STATUS_SHOW_URL;
				postShoutURL.requestFocus();
			}
		});
		
		postShoutURLDoneButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The editor stays open when setURL rejects the text; only on success is the globe
				// turned green and the main row restored.
				Boolean okURL = setURL();
				if(okURL)
				{
					mgr.hideSoftInputFromWindow(postShoutURL.getWindowToken(), 0);
					urlButton.setBackgroundResource(R.drawable.globe_green);
					saveStatus = SAVE_STATUS_RESET;
					resetUIScreen();
				}
			}
		});
		
		postShoutURLCancelButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancel and Delete both clear the draft's redirect, restore the "Cancel" label
				// and the plain globe icon.
				mTempShout.redirectURL = null;
				postShoutURLCancelButton.setText("Cancel");
				urlButton.setBackgroundResource(R.drawable.globe);
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
			}
		});
		
		shoutLocationButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Opens the map panel: ensures a center and a map exist, moves the camera there,
				// and only shows the panel when that worked.
				feedBack.vibrate(50);
				
				/*Get the current camera position saved in the right place!*/
				if(shoutMapCenter == null)
				{
					// shoutMapCenter is null after goBack has cleared it, so it is rebuilt before
					// use.
					setDefaultLocation();
				}
				setUpMapIfNeeded();
				
				try
				{
					// initialize declares GooglePlayServicesNotAvailableException; a
					// NullPointerException comes from changeCamera when no map could be obtained,
					// and either one leaves mapAvailable false.
					MapsInitializer.initialize(SaveShoutActivity.this);
					changeCamera(CameraUpdateFactory
							.newCameraPosition(shoutMapCenter));
					mapAvailable = true;
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					Utilities.graphicalToast(SaveShoutActivity.this, 
												"Sorry, we were unable to initialize the map!", 
												null, null, null);
					mapAvailable = false;
				}
				catch(NullPointerException npe)
				{
					Utilities.graphicalToast(SaveShoutActivity.this, 
												"Sorry, we were unable to set the map location!", 
												null, null, null);
					mapAvailable = false;
				}
				
				if(mapAvailable)
				{
					resetUIScreen();
					mgr.hideSoftInputFromWindow(shoutTitle.getWindowToken(), 0);
					
					shoutMapView.setVisibility(View.VISIBLE);
					buttonClearLocation.setVisibility(View.VISIBLE);
					buttonSaveLocation.setVisibility(View.VISIBLE);
					mapFrag.getView().setVisibility(View.VISIBLE);
					shoutMapButtonView.setVisibility(View.VISIBLE);
			
					saveStatus = SAVE_STATUS_SHOW_MAP;
					// A draft with no location, or with both coordinates at 0.0, is recentred on
					// the device's last known position and marked as wanting a location.
					if(mTempShout.location == null
							|| (mTempShout.location.getLatitude() == 0.0 
							&& mTempShout.location.getLongitude() == 0.0))
					{
						shoutMapCenter = setCurrentLocation();
						setUpMapIfNeeded();
						changeCamera(CameraUpdateFactory.newCameraPosition(shoutMapCenter));
						wantsLocation = true;
					}
				}
				else
				{
					Utilities.graphicalToast(SaveShoutActivity.this, 
							"Sorry, the map is unavailable!", 
							null, null, null);
				}
			}
		});
		
		buttonClearLocation.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Leaves location untouched; with wantsLocation false, goBack and publish drop it
				// from the draft.
				wantsLocation = false;
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
				shoutLocationButton.setBackgroundResource(R.drawable.pin);
			}
		});
		
		buttonSaveLocation.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				wantsLocation = true;
				// The map's current target becomes the chosen place; location is never null here,
				// because setDefaultLocation and onResume only leave it set to a real object.
				Double myLat = mMap.getCameraPosition().target.latitude;
				Double myLong = mMap.getCameraPosition().target.longitude;
				location.setLatitude(myLat);
				location.setLongitude(myLong);
				saveStatus = SAVE_STATUS_RESET;
				resetUIScreen();
				shoutLocationButton.setBackgroundResource(R.drawable.pin_green);
			}
		});
		
		// The == test matches because shoutType is only ever assigned string literals, and equal
		// literals are interned to the same object.
		if(shoutType == "direct")
		{
			urlButton.setVisibility(View.INVISIBLE);
		}
		
		// After recreation only the camera file path is restored, and only when the file still
		// exists; a fresh start shows the main row with focus in the title.
		if(savedInstanceState != null)
		{
			/* Restore image file name */
			String imageFileString = savedInstanceState.getString("imageFileString");
			if(imageFileString != null)
			{
				File file = new File(imageFileString);
				if(file.exists())
				{
					imageFileHandle = file;
				}
			}
		}
		else
		{
			/*
			 * Show the correct section, otherwise hide the shout map view altogether
			 */
			resetUIScreen();
			shoutTitle.requestFocus();
		}
		
		// Scanner stuff
				filter = new IntentFilter();

				// The filter matches media scanner broadcasts for file: Uris; the receiver reacts
				// only to ACTION_MEDIA_SCANNER_FINISHED, with a toast.
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				filter.addDataScheme("file");

				mReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						String action = intent.getAction();

						if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
						{
							Utilities.graphicalToast(getClassActivity(), "Scan complete.", null,
									null, null);
						}
					}
				};
	}
	
	/*
	 * Save the instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keeps the camera output path across recreation, which can happen while the camera app is
		// in front.
		if (imageFileHandle != null)
		{
			savedInstanceState.putString("imageFileString", imageFileHandle.toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Registers the listener with all three providers at a 10 second, 10 metre interval, then
	 * syncs the screen with the draft: title text, green icons for attached image, location and
	 * URL, and the URL field's text.
	 */
	protected void onResume()
	{
		super.onResume();
		
		// Get a subset of locations in realtime
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
		
		// Get locations from the GPS in realtime.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
		
		// Get locations requested by other applications
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 10, locationListener);
		
		// The first test is implied by the second, so this runs only when a picture was being
		// shown.
		if (saveStatus != SAVE_STATUS_RESET && saveStatus == SAVE_STATUS_SHOW_PICTURE)
		{
			setImageEditButtons();
		}
		
		if(mTempShout.name != null)
		{ 
			shoutTitle.setText(mTempShout.name);
		}
		if(mTempShout.image != null)
		{ 
			chooseShoutPicture.setBackgroundResource(R.drawable.camera_green);
		}
		if (mTempShout.location != null)
		{
			shoutLocationButton.setBackgroundResource(R.drawable.pin_green);
			// A draft location replaces whatever location setDefaultLocation found.
			location = mTempShout.location;
		}
		if (mTempShout.redirectURL != null)
		{
			urlButton.setBackgroundResource(R.drawable.globe_green);
			postShoutURL.setText(mTempShout.redirectURL);
		}
	}

	public void onPause()
	{
		// Removes the listener registered in onResume before the activity pauses.
		lm.removeUpdates(locationListener);
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// super finishes this activity first; goBack then starts RecordShoutActivity with the
		// updated draft.
		super.onBackPressed();
		
		goBack();
	}
	
	public void goBack()
	{
		// The place goes into the draft only when the user wants one and a location object exists;
		// otherwise the draft's location is cleared.
		if(wantsLocation && location != null)
		{
			mTempShout.location = location;
		}
		else
		{
			mTempShout.location = null;
		}
		
		if(mScanner != null)
			mScanner.disconnect();
		
		if (mMap != null)
		{
			mMap.clear();
		}
		
		// The map, fragment, marker and camera center are dropped here, so any later map use goes
		// through setUpMapIfNeeded and setDefaultLocation again.
		mMap = null;
		mapFrag = null;
		shoutGMLocation = null;
		shoutMarker = null;
		shoutMapCenter = null;
		bmf = null;
		// The typed title is copied into the draft before the draft is sent back.
		mTempShout.name = shoutTitle.getText().toString();
		System.gc();
		Intent backToRecord = new Intent(this, RecordShoutActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing RecordShoutActivity in the
		// task are finished and that activity receives this intent.
		backToRecord.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backToRecord.putExtra("temp_shout", mTempShout);
		// The target and reply identifiers are sent as separate extras only when they are non-null
		// and not empty.
		if(mTempShout.targetIdentifier != null && mTempShout.targetIdentifier.compareTo("") != 0)
		{
			backToRecord.putExtra("targetIdentifier", mTempShout.targetIdentifier);
		}
		if(mTempShout.replyIdentifier != null && mTempShout.replyIdentifier.compareTo("") != 0)
		{
			backToRecord.putExtra("replyIdentifier", mTempShout.replyIdentifier);
		}
		
		startActivity(backToRecord);
	}

	/**
	 * @return the context of the activity.
	 */
	public Context getClassActivity()
	{
		// Used from the broadcast receiver, where this would refer to the receiver rather than the
		// activity.
		return this;
	}
	
	private void addMarkersToMap()
	{
		// One marker at shoutGMLocation, titled with the counter text and with creatorName in its
		// snippet; a null creatorName is concatenated as "null".
		shoutMarker = mMap.addMarker(new MarkerOptions()
	                .position(shoutGMLocation)
	                .title(characterCurrent.getText().toString())
	                .snippet("Shouter: " + creatorName)
	                .icon(BitmapDescriptorFactory
	                    .fromResource(R.drawable.google_map_pin)));
	}

	private void setUpMapIfNeeded()
	{
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null)
		{
			// getMap can return null when the map is not ready; then no marker is added and a
			// later call tries again.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.save_shout_map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null)
			{
				setUpMap();
			}
		}
	}

	private void setUpMap()
	{
		// Add the shout marker to the map.
		addMarkersToMap();
	}

	private boolean checkReady()
	{
		// Shows a toast and returns false when no map has been obtained, so callers skip map work.
		if (mMap == null)
		{
			Utilities.graphicalToast(this, "Map not ready!", null, null, null);
			return false;
		}
		return true;
	}

	/**
	 * Called when the Reset button is clicked.
	 */
	public void onResetMap(View view)
	{
		if (!checkReady())
		{
			return;
		}
		// Clear the map because we don't want duplicates of the markers.
		mMap.clear();
		// The marker returns to shoutGMLocation, which drags do not change, so this puts it back
		// at the starting place.
		addMarkersToMap();
	}

	private void changeCamera(CameraUpdate update)
	{
		changeCamera(update, null);
	}

	/**
	 * moveCamera jumps to the position without animation; with no map it throws a
	 * NullPointerException, which the location button catches.
	 */
	private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback)
	{
			mMap.moveCamera(update);
	}
	
	public void setDefaultLocation()
	{
		// creatorName is taken here, and addMarkersToMap shows it in the marker snippet.
		creatorName = authenticatedUser != null ? authenticatedUser.fullName : null;
		
		if(mTempShout.location != null)
		{
			// The draft's place is used only when both coordinates are nonzero; for example
			// latitude 51.5 with longitude 0.0 is rejected and the device position is looked up
			// instead.
			if(mTempShout.location.getLatitude() != 0.0 
					&& mTempShout.location.getLongitude() != 0.0)
			{
				lat = mTempShout.location.getLatitude();
				lng = mTempShout.location.getLongitude();
				location = mTempShout.location;
				shoutGMLocation = new LatLng(lat, lng);
				// Every center built in this class uses zoom 15.5, bearing 0 and tilt 25.
				shoutMapCenter = new CameraPosition.Builder().target(shoutGMLocation).zoom(15.5f).bearing(0).tilt(25).build();
				defaultLocationSet = true;
				wantsLocation = true;
			}
		}
		
		// Runs when the draft gave no usable place, so defaultLocationSet is still false.
		if (lat == null || lng == null || !defaultLocationSet || (lat == Double.valueOf(0.0) && lng == Double.valueOf(0.0)))
		{
			try
			{
				Criteria locCrit = new Criteria();
				locCrit.setAccuracy(Criteria.NO_REQUIREMENT);
				// Asks for the best enabled provider with no accuracy demand; a null provider or a
				// null last known fix makes these calls throw, and the catch supplies the
				// defaults.
				String bestProvider = lm.getBestProvider(locCrit, true);
				location = lm.getLastKnownLocation(bestProvider);
				lng = location.getLongitude();
				lat = location.getLatitude(); 
			}
			catch (Exception locException)
			{
				lat = Constants.DEFAULT_LAT;
				lng = Constants.DEFAULT_LNG;
				// the place chosen on the map still needs a location to hold it
				location = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
			}
			
			// A final guard so the LatLng below always gets numbers.
			if (lat == null || lng == null)
			{
				lat = Constants.DEFAULT_LAT;
				lng = Constants.DEFAULT_LNG;
			}

			// The center and the marker position both come from these coordinates, and
			// defaultLocationSet then skips this lookup on later calls.
			shoutGMLocation = new LatLng(lat, lng);
			shoutMapCenter = new CameraPosition.Builder().target(shoutGMLocation).zoom(15.5f).bearing(0).tilt(25).build();
			defaultLocationSet = true;
		}
	}
	
	public CameraPosition setCurrentLocation()
	{
		// Starts from the current center, so when no fix can be read the map stays where it is.
		CameraPosition newPosition = shoutMapCenter;
		Double newLat = null;
		Double newLng = null;
		try
		{
			// A local LocationManager is fetched here instead of using the field, with the same
			// best-provider lookup as setDefaultLocation.
			LocationManager lm = (LocationManager) getSystemService(
					Context.LOCATION_SERVICE);
			Criteria locCrit = new Criteria();
			locCrit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(locCrit, true);
			location = lm.getLastKnownLocation(bestProvider);
			newLng = location.getLongitude();
			newLat = location.getLatitude(); 
		}
		catch (Exception locException)
		{
			// keep the current map center; the place chosen on it still needs a location
			location = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
		}
		// A new position is built only when both coordinates were read.
		if (newLat != null && newLng != null)
		{
			LatLng newLocation = new LatLng(newLat, newLng);
			newPosition = new CameraPosition.Builder().target(newLocation).zoom(15.5f).bearing(0).tilt(25).build();
		}
		return newPosition;
	}
	
	public Boolean setURL()
	{
		// The text is trimmed, so input made only of spaces counts as empty, clears the redirect
		// and returns true.
		String newURL = postShoutURL.getEditableText().toString().trim();
		String tryAgainURL = null;
		if(newURL != null && newURL.length() != 0)
		{
			URL u;
			try
			{
				u = new URL(newURL);
			}
			catch(MalformedURLException urlE)
			{
				try
				{
					tryAgainURL = String.format("http://%s", newURL);
					u = new URL(tryAgainURL);
				}
				catch(MalformedURLException urlTryE)
				{
					Utilities.graphicalToast(SaveShoutActivity.this, 
							String.format("URL %s is invalid!  Please try again.", tryAgainURL), 
							null, null, null);
					return false;
				}
			}
			
			try
			{
				// toURI applies stricter syntax than URL, so text such as an address with a space
				// can pass the URL check and still be rejected here.
				shoutPostURL = u.toURI();
			}
			catch(URISyntaxException syntaxE)
			{
				Utilities.graphicalToast(SaveShoutActivity.this, 
						String.format("URL is invalid!  Please try again."), 
						null, null, null);
				return false;
			}
			
			// The redirect is stored before the record id is read; when reading "record_id" fails,
			// it is cleared again, so the draft never keeps a URL without its id.
			mTempShout.redirectURL = shoutPostURL.toString();
			try
			{
				mTempShout.savedRedirectID = authenticatedUser.redirect.getString("record_id");
			}
			catch (JSONException jsonE)
			{
				jsonE.printStackTrace();
				Utilities.graphicalToast(SaveShoutActivity.this, 
						String.format("Error creating Post Shout URL!"), 
						null, null, null);
				mTempShout.redirectURL = null;
				return false;
			}
		}
		else
		{
			mTempShout.redirectURL = null;
		}
		return true;
	}
	
	/*
	 * Initiate the menu items
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.publish_shout, menu);
		// Shows the publish menu from R.menu.publish_shout.
		return true;
	}
	
	/*
	 * Handle the action bar click events
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles publish and home; handled becomes true only for home, while publish returns
		// false after starting the stream screen.
		boolean handled = false;
		// The tapped item is disabled straight away, so one tap cannot start a second publish.
		item.setEnabled(false);
		int optionID = item.getItemId();
		String publishMsg = "Publishing Shout";
		if(optionID == R.id.publish)
		{
			// with records whether " with" has been written, so later parts are joined by commas;
			// location plus image gives "Publishing Shout with Location, image... ".
			Boolean with = false;
			if(wantsLocation)
			{
				// Reads the map's current target, so a map must have been obtained whenever
				// wantsLocation is true.
				Double myLat = mMap.getCameraPosition().target.latitude;
				Double myLong = mMap.getCameraPosition().target.longitude;
				location.setLatitude(myLat);
				location.setLongitude(myLong);
				publishMsg += " with Location";
				with = true;
			}
			else
			{
				// With no location wanted, null is what the draft receives below.
				location = null;
			}
			
			if((mTempShout.redirectURL != null) && mTempShout.redirectURL.compareTo("") != 0)
			{
				if(with)
				{
					publishMsg += ", post Shout URL";
				}
				else
				{
					publishMsg += " with post Shout URL";
					with = true;
				}
			}
			if(mTempShout.image != null)
			{
				if(with)
				{
					publishMsg += ", image";
				}
				else
				{
					publishMsg += " with image";
				}
			}
			
			publishMsg += "... ";

			/*
			 * Get the social sharing information, if any exists
			 */
			User mUser = authenticatedUser;
			// socialSharing maps each site name to an object whose "shares" object maps link ids
			// to share data; each share becomes a SiteInformation, and a bad entry is skipped with
			// its stack trace.
			if (mUser.socialSharing != null)
			{
				Iterator<String> keys = mUser.socialSharing.keys();
				while (keys.hasNext())
				{
					String siteName = keys.next();
					
					JSONObject shares;
					try
					{
						shares = mUser.socialSharing.getJSONObject(siteName).getJSONObject(
								"shares");
						
						Iterator<String> skeys = shares.keys();
						while (skeys.hasNext())
						{
							String linkID = skeys.next();
							try
							{
								UserProfileActivity.SiteInformation curShare = new UserProfileActivity.SiteInformation(mUser,
																				authed, 
																				siteName, 
																				shares.getJSONObject(
																				linkID));
								curShare.setShareID(curShare.toString());
								mUserSites
										.add(curShare);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// A sharing summary is added only for shouts without a target and only when share
			// links exist.
			if (mUserSites.size() > 0 && mTempShout.targetIdentifier == null)
			{
				ListIterator<UserProfileActivity.SiteInformation> li = mUserSites.listIterator();
				String socialString = null;
				String lastSiteString = null;
				while (li.hasNext())
				{
					UserProfileActivity.SiteInformation si = li.next();
					
					String siteString = "";
					String wallString = "";
					
					// Links not set to auto share keep empty site and wall strings, yet still go
					// through the joining below.
					if (si.getAutoShare())
					{
						switch (si.getSocialService())
						{
							case Facebook:
								siteString = "Facebook: ";
							break;
							case LinkedIn:
								siteString = "LinkedIn: ";
							break;
							case Twitter:
								siteString = "Twitter: ";
								break;
							default:
								break;
						}
						
						if(si.getSocialService() == UserProfileActivity.SiteInformation.SocialService.LinkedIn)
						{
							// Both spellings of the LinkedIn wall name are shown as "My LinkedIn
							// Wall"; any other LinkedIn share keeps its own name.
							if (si.getShareName().compareTo("My Linked In Wall") == 0 
								|| si.getShareName().compareTo("My LinkedIn Wall") == 0)
							{
								wallString = "My LinkedIn Wall";
							}
							else
							{
								wallString = si.getShareName();
							}
						}
						else
						{
							wallString = si.getShareName();
						}
					}
					
					// The first link starts the summary; later ones are joined with ", ", so a
					// Facebook wall "A" followed by a Twitter wall "B" gives "Facebook: A,
					// Twitter: B".
					if (socialString == null)
					{
						socialString = siteString + wallString;
						lastSiteString = siteString;
					}
					else
					{
						if (lastSiteString != null && lastSiteString.compareTo(siteString) == 0)
						{
							socialString += ", " + wallString;
						}
											
						socialString += ", " + siteString + wallString;
						
						lastSiteString = siteString;
					}
				}
				
				if (socialString != null)
				{
					publishMsg += "Shared to " + socialString + ".";
				}
			}
			// The summary toast appears before the post is attempted.
			Utilities.graphicalToast(this, publishMsg, null, null, null);

			// The latest title and the chosen location, or null, are written into the draft just
			// before it is posted.
			mTempShout.name = shoutTitle.getText().toString();
			mTempShout.location = location;
			try
			{
				TempShout.postShout(SaveShoutActivity.this, mTempShout);
				Utilities.graphicalToast(this,
						String.format("Shout published successfully!"),
						null, null, null);
			}
			catch(Exception err)
			{
				Utilities.debug(
						"d",
						"ShoutOmatic Publish Shout",
						String.format(
								"Error publishing Shout!"));
				Utilities.debug(
						"e",
						"ShoutOmatic Publish Shout",
						String.format(
								"Error: %s",
								err.getMessage()));
				
				DefaultExceptionHandler.saveError("ShoutOmatic Publish Shout", Thread.currentThread(), err);
				// The draft is kept among the pending shouts, and the user is told.
				TempShout.failedShout(SaveShoutActivity.this, mTempShout, err.getMessage());
				Utilities.graphicalToast(this, "Error publishing Shout! It is kept in your Pending Shouts.", null, null, null);
			}
			finally
			{
				// This runs after both success and failure, so the user returns to TabsActivity
				// either way; a failed publish is kept among the pending shouts.
				Intent goBackToStream = new Intent(this, TabsActivity.class);
				// CLEAR_TOP finishes the activities above an existing TabsActivity, so the user
				// lands back on it.
				goBackToStream.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goBackToStream);
			}
		}
		else if (optionID == Constants.ANDROID_HOME)
		{
			// Home goes back to RecordShoutActivity with the draft, the same as the back key.
			goBack();
			handled = true;
		}
		
		return handled;
	}
	
	/*
	 * If the image has been presented, allow for editing
	 */
	public void setImageEditButtons()
	{
		// Shows the picture with rotate, remove and save buttons, hides the gallery, camera and
		// cancel buttons, and turns the camera icon green.
		shoutImageView.setVisibility(View.VISIBLE);
		buttonRotateImageLeft.setVisibility(View.VISIBLE);
		buttonRotateImageRight.setVisibility(View.VISIBLE);
		buttonRemoveImage.setVisibility(View.VISIBLE);
		buttonSaveImage.setVisibility(View.VISIBLE);
		buttonOpenCamera.setVisibility(View.INVISIBLE);
		buttonCancelCamera.setVisibility(View.INVISIBLE);
		buttonLoadPicture.setVisibility(View.INVISIBLE);
		chooseShoutPicture.setBackgroundResource(R.drawable.camera_green);
	}
	
	/*
	 * Handle the results of the gallery, camera and social sharing requests
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled; a cancelled gallery or camera leaves the draft and screen as
		// they were.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				/*
				 * Load existing photo
				 */
				case RESULT_LOAD_IMAGE:
					try
					{
						//Get result uri
						Uri selectedImage = data.getData();
					    // The gallery Uri is turned into a file path through the MediaStore DATA
					    // column; the cursor must return a row, and any failure along the way
					    // reaches the outer catch and a toast.
					    String[] filePathColumn = { MediaStore.Images.Media.DATA };

					    //Use content resolver to create cursor to file
					    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					    cursor.moveToFirst();

					    //Read from cursor
					    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					    String imagePath = cursor.getString(columnIndex);
					    cursor.close();
					    
					    //Get file handle
					    File file = new File(imagePath);
					    
					    //Determine orientation
						Integer orientation = null;
						// EXIF orientation is read from the file; an IOException leaves
						// orientation null and the angle 0.
						try
						{
							//get ExifInterface for file to determine orientation
							ExifInterface exif = new ExifInterface(file.getAbsolutePath());
							//and pull orientation data
							orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
							Utilities.debug("e", "shoutomatic", String.format("Orientation: %s", orientation));
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						
						int angle = 0;
						//Determine rotation angle from ExifInterface values and store camera orientation constant
						if(orientation != null)
						{
							// Each EXIF value adds a fixed offset to Constants.CAMERA_ORIENTATION,
							// and any value not listed uses the same offset as
							// ORIENTATION_ROTATE_90.
							switch(orientation)
							{
								case ExifInterface.ORIENTATION_NORMAL:
									angle = Constants.CAMERA_ORIENTATION + 270;
									break;
								case ExifInterface.ORIENTATION_ROTATE_180:
									angle = Constants.CAMERA_ORIENTATION + 90;
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									angle = Constants.CAMERA_ORIENTATION + 180;
									break;
								case ExifInterface.ORIENTATION_ROTATE_90:
									angle = Constants.CAMERA_ORIENTATION + 0;
									break;
								default:
									angle = Constants.CAMERA_ORIENTATION + 0;
									break;
							}
							//wrap an angle of 360 degrees or more back by one full turn
							if(angle >= 360)
							{
								angle -=360;
							}
						}
					    
					    //Get the file under the imageFileHandle
					    imageFileHandle = null;
    					// The file is used only if it exists; otherwise the error is logged and
    					// just the edit buttons appear.
    					if(file.exists())
    					{
    						imageFileHandle = file;
    					}
    					
    					if(imageFileHandle != null)
    					{
    						try
    						{
    							BitmapFactory.Options bmOptions;
    							Bitmap image;
    							int scale = 1;
    							// The decode estimate is the file length times 16; the loop
    							// doubles the sample size until the estimate fits in free memory,
    							// at most four times, so scale ends between 1 and 16. A 2,000,000
    							// byte file gives 32,000,000; with 10,000,000 free it goes to
    							// 16,000,000, then 8,000,000, so scale is 4.
    							long fileLen = imageFileHandle.length() * 16;
    							long imageLen;
    							long availMemory = (long)Utilities.getFreeMemory();  
    							long tempLen = fileLen;
    							
    							int iter = 1;
    							while(tempLen > availMemory && iter <= 4)
    							{
    								scale *= 2;
    								tempLen = fileLen/scale;
    								iter++;
    							}
    							
    							bmOptions = new BitmapFactory.Options();
    							bmOptions.inSampleSize = scale;

    							//build bitmap
    							image = BitmapFactory.decodeFile(imageFileHandle.getAbsolutePath(), bmOptions);
    							//get length of new bitmap
    							imageLen = (long)image.getHeight() * image.getWidth() * 16;
    							// The second estimate uses the decoded pixels times 16 and divides
    							// by scale squared, since both sides shrink; a 1000 by 750 result
    							// gives 12,000,000, which falls to 3,000,000 at scale 2, so a 500
    							// by 375 copy is made.
    							tempLen = imageLen;
    							scale = 1;
    							iter = 1;
    							while(tempLen > availMemory && iter <= 4)
    							{
    								scale *= 2;
    								tempLen = imageLen/((long)scale * scale);
    								iter++;
    							}
    							Bitmap rotatedBitmap = null;
    							if(scale > 1)
    							{
    								/*
    								 * Build a temp bitmap, free up the original bitmap
    								 */
    								int iHeight = image.getHeight()/scale;
    								// The scaled copy is made without filtering and the decoded
    								// original is cleared before the copy is rotated.
    								int iWidth = image.getWidth()/scale;
    								Bitmap tempBitmap = Bitmap.createScaledBitmap(image, iWidth, iHeight, false);
    								Utilities.clearBitmap(image);
    								Matrix matrix = new Matrix();
    								matrix.postRotate(angle);
    								// Both branches rotate by the EXIF-derived angle without
    								// filtering; the source is cleared only when a new bitmap came
    								// back.
    								rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, 
    										tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
    								// createBitmap hands back its source when there is nothing to turn
    								if (rotatedBitmap != tempBitmap) Utilities.clearBitmap(tempBitmap);
    							}
    							else
    							{
    								Matrix matrix = new Matrix();
    								matrix.postRotate(angle);
    								rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), 
    										image.getHeight(), matrix, false);
    								// createBitmap hands back its source when there is nothing to turn
    								if (rotatedBitmap != image) Utilities.clearBitmap(image);
    							}
    							// A rotated copy is saved and the draft's image is pointed at that
    							// copy, not at the gallery original.
    							addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), rotatedBitmap, null));
    							shoutImageView = (ImageView)findViewById(R.id.shoutPictureThumbnail);
    							shoutImageView.setImageBitmap(rotatedBitmap);
    							saveStatus = SAVE_STATUS_SHOW_PICTURE;
    							setImageEditButtons();
    						}
    						//got out of memory error
    						catch(OutOfMemoryError memErr)
    						{
    							Utilities.debug("e", "Shoutomatic", memErr.getMessage());
    						}
    						//otherwise some other error
    						catch(Exception intentDataReadException)
    						{
    							Utilities.debug("e", "Shoutomatic", intentDataReadException.getMessage());
    						}
    					}
    					else
    					{
    						Utilities.debug("e", "Shoutomatic", "imageFileHandle is null!!");
    					}
    					// The edit buttons appear whether or not the decode succeeded.
    					setImageEditButtons();
					}
					catch (Exception file_err)
					{
						file_err.printStackTrace();
						
						Utilities.graphicalToast(this, String.format("Error getting file! %s", 
								   file_err.getMessage()), null, null, null);
					}
					break;
				/*
				 * Use the bitmap returned in the camera result extras as the image
				 */
				case RESULT_TAKE_PICTURE:
					// This path reads the small bitmap in the "data" extra, turns it a fixed 90
					// degrees with filtering, recycles the original and saves the result like the
					// other paths.
					Bundle b = data.getExtras();
					if(b != null)
					{
						try
						{
							Bitmap image = (Bitmap)b.get("data");
							Matrix matrix = new Matrix();
							matrix.postRotate(90);
							Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, 
																	image.getWidth(), image.getHeight(), matrix, true); 
							image.recycle();
							addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), rotatedBitmap, null));
							shoutImageView.setImageBitmap(rotatedBitmap);
							setImageEditButtons();
						}
						catch (OutOfMemoryError memErr)
						{
							Utilities.debug("e", "Shoutomatic", memErr.getMessage());
							
							Utilities.graphicalToast(this, 
														String.format("Not enough memory or RAM to store image! RequestCode: %s", 
																requestCode), null, null, null);
						}
						catch (Exception oErr)
						{
							Utilities.debug("e", "Shoutomatic", oErr.getMessage());
							
							Utilities.graphicalToast(this, 
														String.format("Unable to process camera image! RequestCode: %s", 
																requestCode), null, null, null);
						}
						
						System.gc();
					}
					else
					{
						Utilities.graphicalToast(this, 
														String.format("Unable to retrieve camera image! RequestCode: %s", 
																requestCode), null, null, null);
					}
				    break;
				/*
				 * Use the picture the camera stored in imageFileHandle
				 */
				case RESULT_STORED_IMAGE:
				{
					// The camera has written into imageFileHandle, so this path reads that file; a
					// null handle only gives a toast.
					if(imageFileHandle != null)
					{
						/*
						 * With this route, the file is now in the media library, 
						 * folder etc. - just need to make it into a bitmap
						 */
						BitmapFactory.Options bmOptions;
						Bitmap image;
						
						File file = imageFileHandle;
						Integer orientation = null;
						int angle = 0;
						int scale = 1;
						
						ProgressDialog progressDialog = Utilities.createProgressDialog(this);
						boolean gotData = false;
						// There are up to five attempts, each retry preceded by a 2 second wait
						// on the UI thread, so the first attempt does not wait. Any Exception
						// leads to another attempt; a successful pass sets gotData and ends the
						// loop.
						for(int x = 0; x < 5 && !gotData; x++)
						{
							// The pause before a retry is on the UI thread; an interruption is
							// printed and the attempt goes ahead.
							try
							{
								if (x > 0) Thread.sleep(2000);
							}
							catch (InterruptedException e1)
							{
								e1.printStackTrace();
							}
							try
							{
								try
								{
									//get ExifInterface for file to determine orientation
									ExifInterface exif = new ExifInterface(file.getAbsolutePath());
									//and pull orientation data
									orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
									Utilities.debug("e", "shoutomatic", String.format("Orientation: %s", orientation));
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								
								//Determine rotation angle from ExifInterface values and store camera orientation constant
								if(orientation != null)
								{
									// The same EXIF to angle mapping as the gallery path, but
									// without the wrap back below 360 degrees.
									switch(orientation)
									{
										case ExifInterface.ORIENTATION_NORMAL:
											angle = Constants.CAMERA_ORIENTATION + 270;
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											angle = Constants.CAMERA_ORIENTATION + 90;
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											angle = Constants.CAMERA_ORIENTATION + 180;
											break;
										case ExifInterface.ORIENTATION_ROTATE_90:
											angle = Constants.CAMERA_ORIENTATION + 0;
											break;
										default:
											angle = Constants.CAMERA_ORIENTATION + 0;
											break;
									}
								}
								
								// The same two-step size estimate as the gallery path: file length
								// times 16 to pick inSampleSize, then pixels times 16 to decide on
								// a further scaled copy.
								long fileLen = imageFileHandle.length() * 16;
								long imageLen;
								long availMemory = (long)Utilities.getFreeMemory();    
								bmOptions = new BitmapFactory.Options();
								long tempLen = fileLen;
								int iter = 1;
								while(tempLen > availMemory && iter <= 4)
								{
									scale *= 2;
									tempLen = fileLen/scale;
									iter++;
								}
								bmOptions.inSampleSize = scale;

								image = BitmapFactory.decodeFile(imageFileHandle.getAbsolutePath(), bmOptions);
								imageLen = (long)image.getHeight() * image.getWidth() * 16;
								tempLen = imageLen;
								scale = 1;
								iter = 1;
								while(tempLen > availMemory && iter <= 4)
								{
									scale *= 2;
									tempLen = imageLen/((long)scale * scale);
									iter++;
								}
								Bitmap rotatedBitmap;
								if(scale > 1)
								{
									/*
									 * Build a temp bitmap, free up the original bitmap
									 */
									int iHeight = image.getHeight()/scale;
									int iWidth = image.getWidth()/scale;
									Bitmap tempBitmap = Bitmap.createScaledBitmap(image, iWidth, iHeight, false);
									Utilities.clearBitmap(image);
									Matrix matrix = new Matrix();
									matrix.postRotate(angle);
									rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, 
											tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
									// createBitmap hands back its source when there is nothing to turn
									if (rotatedBitmap != tempBitmap) Utilities.clearBitmap(tempBitmap);
								}
								else
								{
									Matrix matrix = new Matrix();
									matrix.postRotate(angle);
									rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), 
											image.getHeight(), matrix, false);
									// createBitmap hands back its source when there is nothing to turn
									if (rotatedBitmap != image) Utilities.clearBitmap(image);
								}
								// Saving repoints the draft's image, and gotData below stops the
								// retries.
								addImageToMediaLibrary(Utilities.saveImage(getContentResolver(), rotatedBitmap, null));

								shoutImageView = (ImageView)findViewById(R.id.shoutPictureThumbnail);
								shoutImageView.setImageBitmap(rotatedBitmap);
								saveStatus = SAVE_STATUS_SHOW_PICTURE;
								setImageEditButtons();

								gotData = true;
							}
							catch (OutOfMemoryError memErrShout)
							{
								Utilities.debug("e", "Shoutomatic", memErrShout.getMessage());
								// Setting x to 6 ends the loop, so an OutOfMemoryError is never
								// retried and ends with the failure toast.
								x = 6;
							}
							catch (Exception intentDataReadException)
							{
								//The file may not be ready yet, try again
							}
						}
						if(!gotData)
						{
							Utilities.graphicalToast(this, String.format("Unable to add image to gallery!"), null, null, null);
						}
						// The dialog is dismissed after the loop, whether or not the image was
						// read.
						progressDialog.dismiss();
					}
					else
					{
						Utilities.graphicalToast(this, 
												String.format("Unable to retrieve camera image or picture length zero! RequestCode: %s", 
														requestCode), null, null, null);
					}
				}
				    break;
				/*
				 * Done scanning
				 */
				case RESULT_DONE_SCANNING:
				{
					// Scanning and social sharing results only show a toast.
					Utilities.graphicalToast(this, 
							String.format("Done scanning! RequestCode: %s", 
									requestCode), null, null, null);
				}
					break;
				case RESULT_SOCIAL_SHARING_SET:
				{
					Utilities.graphicalToast(this, 
							String.format("Done setting social shares! RequestCode: %s", 
									requestCode), null, null, null);
				}
					break;
				/*
				 * Some other request
				 */
				default:
					// Any other request code that returns OK only shows a toast.
					Utilities.graphicalToast(this, 
														String.format("Unknown location/device retrieved picture! RequestCode: %s", 
																requestCode), null, null, null);
					break;
			}
		}
	}

	/**
	 * Runs when a drag on the wrapped map ends; the marker follows the map's center and that
	 * position becomes the center used the next time the map opens, so a map and marker must exist
	 * by then.
	 */
	@Override
	public void onUpdateMapAfterUserInteraction()
	{
		// Just update the location of the shout marker to the center of
		// the current view in the map.
		LatLng newLoc = mMap.getCameraPosition().target;
		shoutMarker.setPosition(newLoc);
		shoutMapCenter = mMap.getCameraPosition();
	}
	
	/*
	 * Always reset the screen right
	 */
	public void resetUIScreen()
	{
		// Hides the map, picture and URL panels, then shows the main row; the URL button stays
		// hidden for direct shouts.
		mapFrag.getView().setVisibility(View.INVISIBLE);
		shoutMapButtonView.setVisibility(View.INVISIBLE);
		shoutMapView.setVisibility(View.INVISIBLE);
		buttonClearLocation.setVisibility(View.INVISIBLE);
		buttonSaveLocation.setVisibility(View.INVISIBLE);
		buttonLoadPicture.setVisibility(View.INVISIBLE);
		buttonCancelCamera.setVisibility(View.INVISIBLE);
		buttonOpenCamera.setVisibility(View.INVISIBLE);
		buttonRotateImageLeft.setVisibility(View.INVISIBLE);
		buttonRotateImageRight.setVisibility(View.INVISIBLE);
		buttonRemoveImage.setVisibility(View.INVISIBLE);
		buttonSaveImage.setVisibility(View.INVISIBLE);
		shoutImageView.setVisibility(View.INVISIBLE);
		
		postShoutURL.setVisibility(View.INVISIBLE);
		postShoutURLDoneButton.setVisibility(View.INVISIBLE);
		postShoutURLCancelButton.setVisibility(View.INVISIBLE);
		
		/*Set all the UI back to normal state*/
		chooseShoutPicture.setVisibility(View.VISIBLE);
		// The social button is shown only in the sharing layout, where it exists.
		shoutLocationButton.setVisibility(View.VISIBLE);
		if(true == showSharing)
		{
			buttonSocialShares.setVisibility(View.VISIBLE);
		}
		if(shoutType != "direct")
		{
			urlButton.setVisibility(View.VISIBLE);
		}
		
		shoutTitle.setVisibility(View.VISIBLE);
		shoutTitle.requestFocus();
		
		characterCurrent.setVisibility(View.VISIBLE);
		characterLimit.setVisibility(View.VISIBLE);
		
		if(mgr != null)
		{
			// toggleSoftInput flips the keyboard rather than forcing it open, so calling this
			// while the keyboard is showing hides it.
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
	
	/**
	 * Registers a saved image in the external images provider, points the draft's image at its
	 * path, and asks the media scanner to scan the new entry.
	 */
	protected void addImageToMediaLibrary(File file)
	{
		// insert it into the content provider of android
		ContentValues values = new ContentValues(4);
		// DATE_ADDED is stored in whole seconds, so 12,345 milliseconds are written as 12.
		long current = System.currentTimeMillis();

		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.DATE_ADDED, (int) (current / 1000));
		// Every image registered here is labelled image/jpeg.
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

		ContentResolver contentResolver = getContentResolver();
		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The new row's Uri is what the scan broadcast below is sent for.
		Uri newUri = Utilities.insertIntoMediaLibrary(contentResolver, base, values);

		//set the member value to point to the image
		mTempShout.image = Uri.parse(file.getAbsolutePath());
		
		// add it to the media scanner...this will get file size and everything
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

		// In local development builds the new Uri is also shown in a toast.
		if (Constants.LOCAL_DEV)
		{
			Utilities.graphicalToast(SaveShoutActivity.this, "Added File " + newUri, 
					null, null, null);
		}
	}
	
	/**
	 * Decodes a thumbnail-sized bitmap of the file at the Uri's path, or returns null when the
	 * file cannot be decoded.
	 */
	Bitmap getPreview(Uri uri, int getSize)
	{
		Bitmap bitmap = null;
        File image = new File(uri.getPath());
        // The target size is at least 300 pixels; a larger requested size replaces it.
        int maxSize = 300;
        if(getSize > maxSize)
        {
        	maxSize = getSize;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without loading pixels; an outWidth or outHeight of
        // -1 means the file could not be decoded, and null is returned.
        BitmapFactory.decodeFile(image.getPath(), bounds);
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
        {
        	bitmap = null;
        }
        else
        {
	        int largerSide = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
	                : bounds.outWidth;
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        // The sample size is the larger side divided by the target with integer division: a
	        // 4000 pixel side and target 300 give 13, while a side smaller than the target gives
	        // 0, which decodes at full size.
	        opts.inSampleSize = largerSide / maxSize;
	        bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
        }
        return bitmap;
    }
}
