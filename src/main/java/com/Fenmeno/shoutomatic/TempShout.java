/*
 * Represents a shout waiting to be uploaded: its audio file name, optional location, reply and
 * target ids, image, redirect and share text. postShout turns a shout into a multipart HTTPS
 * request. When the server reports an error or the request fails, failedShout serializes the shout
 * with toJSONObject and appends it to a JSON array kept in private preferences. The JSON
 * constructor reads those stored objects back using the same NAME_ keys. The Parcel constructor
 * and writeToParcel carry a shout between Android components, field by field in one fixed order,
 * and the API key comes from the static field in UserAuthenticationManager.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempShout implements Parcelable
{
	// Field names
	private static final String NAME_SHOUT_ID = "id";
	/**
	 * These keys are shared by toJSONObject and the JSON constructor, so renaming one stops shouts
	 * already saved in preferences from being read back into that field.
	 */
	private static final String NAME_LOCATION = "location";
	private static final String NAME_AUDIO_FILE = "audioFileName";
	private static final String NAME_REPLY_TO = "replyIdentifier";
	private static final String NAME_TARGET = "targetIdentifier";
	private static final String NAME_SHOUT_NAME = "name";
	private static final String NAME_POST_SHOUT_REDIRECT = "savedRedirectID";
	private static final String NAME_REDIRECT_URL = "redirect_url";
	private static final String NAME_IMAGE = "image";
	private static final String NAME_PENDING = "pending";
	private static final String NAME_SOCIAL_SHARE_STRING = "socialShareString";
	
	// Test Failure of shout
	public static Boolean testFail = false;
    
	/**
	 * Package-private fields read directly by postShout and the serializers; null means an option
	 * is absent, and a null targetIdentifier makes the shout public.
	 */
	String tempID;
    android.location.Location location;
    String audioFileName;
    String replyIdentifier;
    String targetIdentifier;
    String name;
    String redirectURL;
    String savedRedirectID;
    Uri image;
    /**
     * Defaults to false and is only set from stored JSON or a Parcel, never by postShout.
     */
    boolean pending;
    String socialShareString;
	
	public TempShout()
	{
		// Seconds since the epoch, cut to an int; for example 1234567890123 ms becomes 1234567890,
		// giving tempID "1234567890" and audio file "1234567890.3gp". Two shouts made within the
		// same second get the same id and file name.
		int shoutID = (int) Math.abs(System.currentTimeMillis() / 1000);
    	
    	this.tempID = String.format("%d", shoutID);
    	
		this.audioFileName = String.format("%d.3gp", shoutID);
				
		this.socialShareString = null;
	}
	
	/**
	 * Builds a multipart request from the shout and posts it asynchronously, so this returns
	 * before the server answers. Any failure the handler reports appends the shout to the pending
	 * list through failedShout. Each call closes its own progress dialog.
	 */
	public static void postShout(final Context callingContext, final TempShout thisShout)
	{		
		// Declare method-scoped variables
		Boolean shoutCancelled = false;
		// Stays empty unless an attach step throws; it is placed after "because" in the toast
		// shown when the post is cancelled.
		String shoutCancelledReason = "";
		
        // Prepare for the HTTPS Client
        String shoutOmaticURL = String.format("%sshouts/create.json", Constants.API_URL);		// + API PATH

        // Platform find the platform and phone model
        AsyncHttpsClient client = new AsyncHttpsClient();
        
        // The request URL is Constants.API_URL followed directly by "shouts/create.json", with no
        // separator added between them.
        RequestParams params = new RequestParams();			// Set up the method parameters..
        params.put("device", Utilities.encodeURLString(Constants.PHONE_MODEL));
        
        // Version to post to ShoutOmatic
        params.put("version", "1.4");
      
        // shout_name
        params.put("shout_name", thisShout.name);

        // shout_type
        if (thisShout.targetIdentifier != null)
        {
        	// A DIRECT shout to another profile
            params.put("target", thisShout.targetIdentifier);
            // "d" marks a direct shout to targetIdentifier and "p" a public one; the target
            // parameter is only sent with "d".
            params.put("shout_type", "d");
        }
        else
        {
        	// A PUBLIC shout
            params.put("shout_type", "p");
        }
        
        // response_to
        if (thisShout.replyIdentifier != null)
        {
        	// This is a response to another shout
            params.put("response_to", thisShout.replyIdentifier);
        }
        
        // audioFile
        String shout3GPPath = String.format("%s/pending_shouts/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), thisShout.audioFileName);
        // The audio is attached only if a non-empty file exists at this path; otherwise the
        // request goes out without a file part and the post is not cancelled.
        File file = new File(shout3GPPath);
        
        // Check that the file exists before posting it
        if (file.exists() && file.length() > 0)
        {
	        try
			{
				// Can throw if the file cannot be opened after the exists check; that cancels the
				// whole post rather than sending it without audio.
				params.put("file", file);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				shoutCancelled = true;
				shoutCancelledReason = "the Audio file is missing";
			}
        }
       
        // image_file
        if (thisShout.image != null)
        {
        	// The associated image file exists, load it
            String tmpImagePath = thisShout.image.toString();
            // The image Uri's string form is used directly as a file path; a path with no file is
            // skipped without cancelling, while one that fails between the check and the put
            // cancels the post.
            File tmpImage = new File(tmpImagePath);
           
            if (tmpImage.exists())
            {
            	// Save the image
            	try
				{
					params.put("image_file", tmpImage);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					shoutCancelled = true;
					shoutCancelledReason = "the Image file is missing";
				}
            }
        }
        
        // location: latitude and longitude
        if (thisShout.location != null)
        {
        	// Privacy has allowed us to save the shout location
        	String latString = String.format(Locale.US, "%f", thisShout.location.getLatitude());
        	// %f gives six decimal places with a decimal point, so 51.5 becomes "51.500000".
        	String lonString = String.format(Locale.US, "%f", thisShout.location.getLongitude());
        	
            // Locale.US keeps the decimal separator a dot on devices whose locale would format it
            // with a comma.
            params.put("latitude", latString);
            params.put("longitude", lonString);
        }
        
        // Post shout redirect
        if (thisShout.redirectURL != null && thisShout.redirectURL != "" && thisShout.savedRedirectID != null)
        {
        	// The posted shout has a specific redirect, and the user has configured the device to prepare for this
        	params.put("redirect_url", thisShout.redirectURL);
        	// Both redirect parameters go together; if the URL or savedRedirectID is missing,
        	// neither is sent.
        	params.put("redirect_id", thisShout.savedRedirectID);
        }
        
        // Social share string
        if (thisShout.socialShareString != null)
        {        	
        	// The share text goes through Utilities.encodeURLString before being added, the same
        	// treatment the device model gets above.
        	params.put("sharing_info", Utilities.encodeURLString(thisShout.socialShareString));
        }
                   		
		// Get the response
        client.setTimeout(60000);
		// Reads the static API key set by UserAuthenticationManager.setAPIKeyForUser, so a user
		// has to be signed in for the header to carry a key.
		client.addHeader("AUTHORIZATION",  UserAuthenticationManager.apiKey);
		
		// Display the loading circle
		final ProgressDialog progressDialog = Utilities.createProgressDialog(callingContext);
		
		// When an attach step failed no request is made; the dialog opened just above is closed in
		// the else branch, or in onFinish for a sent request.
		if (!shoutCancelled)
		{
			// The callbacks run after postShout has returned, which is why callingContext and
			// thisShout are final and captured here.
			client.post(shoutOmaticURL, params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(JSONObject response)
				{
					super.onSuccess(response);
					if (response != null)
					{
						// A successful HTTP response can still carry an "error" key; that case, or
						// testFail being set, counts as a failure. A response with neither leaves
						// the shout unsaved and only closes the dialog.
						if (response.has("error") || testFail)
                    	{
                    		String failureReason = "Unknown or blank";
							try
							{
								// Trace: {"error":"x","message":"y"} gives the reason "x y". With
								// no "error" key getString throws, the catch keeps "Unknown or
								// blank", and a set testFail then replaces it.
								String reason = response.getString("error");
	                    		failureReason = reason;
	                    		if (response.has("message"))
	                    		{
	                    			reason += " " + response.getString("message");
	                    		}
	                    		
	                    		failureReason = reason;
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
	            			
	                    	// Failed to send the Shout
	                    	if (TempShout.testFail)
	                    	{
	                    		// Reset the failure
	                    		failureReason = "Test failure of Shout";
	                    	}
	                    	TempShout.failedShout(callingContext, thisShout, failureReason);
                    	}
					}
					else
					{
						// A null body is stored as a failed shout too.
						TempShout.failedShout(callingContext, thisShout, "Response is null!");
					}
				}
				
				// The three onFailure overloads differ only in how the handler parsed the body;
				// each stores the shout, using "null" as the reason when the throwable itself is
				// null.
				@Override
				public void onFailure(Throwable error, JSONObject response)
				{
					super.onFailure(error, response);
					String message = "null";
					if (error != null)
					{
						message = error.getMessage();
					}
        			TempShout.failedShout(callingContext, thisShout, message);
				}

				@Override
				public void onFailure(Throwable error, JSONArray response)
				{
					super.onFailure(error, response);
					String message = "null";
					if (error != null)
					{
						message = error.getMessage();
					}
					TempShout.failedShout(callingContext, thisShout, message);
				}

				@Override
				public void onFailure(Throwable error, String response)
				{
					super.onFailure(error, response);
					String message = "null";
					if (error != null)
					{
						message = error.getMessage();
					}
					TempShout.failedShout(callingContext, thisShout, message);
				}

				@Override
				public void onFinish()
				{
					// onFinish follows both success and failure, so the dialog is closed on every
					// path of a sent request.
					super.onFinish();
					// TODO How would you differentiate a successful result between a failure?
					Utilities.closeProgressDialog(progressDialog);
				}
			});
		}
		else
		{
			// Let the User know that the Shout was not sent
			Utilities.closeProgressDialog(progressDialog);
			// Example text: "Error! Shout was not sent because the Audio file is missing.  Please
			// try again later."
			Utilities.graphicalToast(callingContext, String.format("Error! Shout was not sent because %s.  Please try again later.", shoutCancelledReason), null, null, null);
		}
	}
	
	/**
	 * Every key is optional: a missing key leaves the field at its default, null or false, and a
	 * value of the wrong type is logged and skipped, so a partial stored object still yields a
	 * shout.
	 */
	public TempShout(JSONObject jsonShoutObject)
	{
		if (jsonShoutObject.has(NAME_SHOUT_ID))
    	{
    		try
			{
				this.tempID = jsonShoutObject.getString(NAME_SHOUT_ID);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
    	}
            
        if (jsonShoutObject.has(NAME_LOCATION))
        {
        	try
			{
        		JSONObject place = jsonShoutObject.getJSONObject(NAME_LOCATION);
        		// The passive provider name only labels the Location; if a coordinate cannot be
        		// read, the Location already created is kept with any coordinate not yet read left
        		// at 0.0.
        		this.location = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
        		this.location.setLatitude(place.getDouble(Location.NAME_LATITUDE));
        		this.location.setLongitude(place.getDouble(Location.NAME_LONGITUDE));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
            
        if (jsonShoutObject.has(NAME_AUDIO_FILE))
        {
        	try
			{
				this.audioFileName = jsonShoutObject.getString(NAME_AUDIO_FILE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_REPLY_TO))
        {
        	try
			{
				this.replyIdentifier = jsonShoutObject.getString(NAME_REPLY_TO);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_TARGET))
        {
        	try
			{
				this.targetIdentifier = jsonShoutObject.getString(NAME_TARGET);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_SHOUT_NAME))
        {
        	try
			{
				this.name = jsonShoutObject.getString(NAME_SHOUT_NAME);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_REDIRECT_URL))
        {
        	try
			{
        		this.redirectURL = jsonShoutObject.getString(NAME_REDIRECT_URL);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_POST_SHOUT_REDIRECT))
        {
        	try
			{
				this.savedRedirectID = jsonShoutObject.getString(NAME_POST_SHOUT_REDIRECT);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_IMAGE))
        {
        	try
			{
        		String tempURL = jsonShoutObject.getString(NAME_IMAGE);
                if (tempURL != null)
                {
                    // Turns the stored string back into a Uri, matching toJSONObject, which writes
                    // the image under the same key.
                    this.image = Uri.parse(tempURL);
                }
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_PENDING))
        {
        	try
			{
				this.pending = jsonShoutObject.getBoolean(NAME_PENDING);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (jsonShoutObject.has(NAME_SOCIAL_SHARE_STRING))
        {
        	try
			{
				this.socialShareString = jsonShoutObject.getString(NAME_SOCIAL_SHARE_STRING);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
	}

	/**
	 * Android uses CREATOR to rebuild shouts from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<TempShout> CREATOR = new Parcelable.Creator<TempShout>()
	{
	    public TempShout[] newArray(int size)
	    {
	        return new TempShout[size];
	    }
	
	    public TempShout createFromParcel(Parcel in)
	    {
	        return new TempShout(in);
	    }
	};	
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new field has to be added at
	 * the same position in both.
	 */
	public TempShout(Parcel in)
	{
		this.tempID = in.readString();
		this.location = in.readParcelable(android.location.Location.class.getClassLoader());
		this.audioFileName = in.readString();
		this.replyIdentifier = in.readString();
		this.targetIdentifier = in.readString();
		this.name = in.readString();
		this.redirectURL = in.readString();
		this.savedRedirectID = in.readString();
		// The image travels as its string form, with null standing for no image.
		String tempImage = in.readString();
		if (tempImage != null)
		{
			this.image = Uri.parse(tempImage);
		}
		else
		{
			this.image = null;
		}
		// pending is carried as one byte, 1 for true and 0 for false.
		this.pending = (in.readByte() == 1);
		
		this.socialShareString = in.readString();
	}
	
	// Write out all values
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.tempID);
		out.writeParcelable(this.location, flags);
		out.writeString(this.audioFileName);
		out.writeString(this.replyIdentifier);
		out.writeString(this.targetIdentifier);
		out.writeString(this.name);
		out.writeString(this.redirectURL);
		out.writeString(this.savedRedirectID);
		if (this.image != null)
		{
			out.writeString(this.image.toString());
		}
		else
		{
			out.writeString(null);
		}
		out.writeByte((byte) (this.pending ? 1 : 0));
		out.writeString(this.socialShareString);
	}
	
	public int describeContents()
	{
		// Zero because no file descriptors are written into the parcel.
		return 0;
	}
	
	//To JSON Object
	public JSONObject toJSONObject()
	{
		// Stays null if any put throws, so callers get either a complete object or null.
		JSONObject dictionaryRepresentation = null;
        	
        try
        {
            dictionaryRepresentation = new JSONObject();
            dictionaryRepresentation.put(NAME_AUDIO_FILE, this.audioFileName);
            dictionaryRepresentation.put(NAME_SHOUT_ID, this.tempID);
            if (this.location != null)
            {
            	// JSONObject.put with a double throws for NaN or infinite values, which makes the
            	// whole method return null.
            	dictionaryRepresentation.put(NAME_LOCATION, new JSONObject().put(Location.NAME_LATITUDE, this.location.getLatitude()).put(Location.NAME_LONGITUDE, this.location.getLongitude()));
            }
            // In Android's org.json, putting a null value removes the key, so absent optional
            // fields are left out and the JSON constructor keeps its defaults for them.
            dictionaryRepresentation.put(NAME_REPLY_TO, this.replyIdentifier);
            dictionaryRepresentation.put(NAME_TARGET, this.targetIdentifier);
            dictionaryRepresentation.put(NAME_SHOUT_NAME, this.name);
            dictionaryRepresentation.put(NAME_REDIRECT_URL, this.redirectURL);
            dictionaryRepresentation.put(NAME_POST_SHOUT_REDIRECT, this.savedRedirectID);
            // The Uri object is stored; its string form is what ends up in the serialized text,
            // which the JSON constructor parses back with Uri.parse.
            dictionaryRepresentation.put(NAME_IMAGE, this.image);
            dictionaryRepresentation.put(NAME_PENDING, this.pending);
            dictionaryRepresentation.put(NAME_SOCIAL_SHARE_STRING, this.socialShareString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            dictionaryRepresentation = null;
        }
        
        return dictionaryRepresentation;
	}
	
	/**
	 * Appends the shout to the JSON array stored under "Pending Shouts" in private preferences.
	 * A shout that fails twice is stored twice.
	 */
	public static void failedShout(Context callingContext, TempShout failedShout, String errorMessage)
	{
        try
		{
        	// Create array of failed shouts
        	SharedPreferences pendingShouts = callingContext.getSharedPreferences("Pending Shouts", Context.MODE_PRIVATE);
            // The first failure finds no stored value and starts from "[]"; a stored value that is
            // not a JSON array throws, and nothing is saved.
            JSONArray pendingShoutArray = new JSONArray(pendingShouts.getString("Pending Shouts", "[]"));
            SharedPreferences.Editor editor = pendingShouts.edit();
            
            // Add the Shout to the list
            pendingShoutArray.put(failedShout.toJSONObject());
            
			editor.putString("Pending Shouts", pendingShoutArray.toString());
			// commit saves before returning, so a later read of "Pending Shouts" sees this shout.
			editor.commit();        	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
