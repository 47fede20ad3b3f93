/*
 * Holds one user's profile as read from the API: follow flags, counts, settings objects and a
 * Commerce record. The JSON constructor reads each key on its own, and the Parcel constructor and
 * writeToParcel move a user between components in one fixed order. toggleIsFollowing sends a
 * follow or unfollow request using the shared API key. clearDirectShoutNotifications works on the
 * signed-in user held statically by UserAuthenticationManager, not on the instance it is called
 * on.
 */
package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable
{
    
    // Is_following, is_follower storage, used in deleting/following users
    public static final String NAME_IS_FOLLOWING = "is_following";
    public static final String NAME_IS_FOLLOWER = "is_follower";
    
    /**
     * Package-private fields filled only by the constructors; the JSON objects such as
     * notifications are kept as received rather than split into fields.
     */
    String identifier;
    Date dateJoined;
    Date lastLogin;
    boolean isPrivate;
    /**
     * Picks the request toggleIsFollowing sends: DELETE when true, POST when false.
     */
    boolean isFollowing;
    boolean isFollower;
    String firstName;
    String lastName;
    String fullName;
    String bio;
    String location;
    String websiteURL;
    String avatarURL;
    String thumbnailURL;
    String profileURL;
    JSONObject redirect;
    /**
     * Counts stay 0 when the key is absent or not an integer.
     */
    int followerCount;
    int followingCount;
    int numberOfShouts;
    boolean approvedToSell;
    int maxRecordLength;
    JSONObject socialSharing;
    JSONObject notifications;
    JSONObject latestVersions;
    JSONObject follows;
    String username;
    String bannerURL;
    boolean brand;
    Commerce commerce;
    
    /**
     * Leaves every field at its default: null, false or 0.
     */
    public User()
    {
    	
    }
    
    public String getUsername()
    {
    	return username;
    }
    
    public String getAvatarURL()
    {
    	return avatarURL;
    }
    
    /**
     * Each key sits in its own try, so an absent or wrongly typed value only leaves that field at
     * its default and the rest still load. Catching Exception also covers anything thrown while
     * building Commerce.
     */
    public User(JSONObject userJSON)
    {
    	try
    	{
    		this.identifier = userJSON.getString("id");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
	    
    	try
    	{
    		this.isPrivate = userJSON.getBoolean("private");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.isFollowing = userJSON.getBoolean(NAME_IS_FOLLOWING);
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.isFollower = userJSON.getBoolean(NAME_IS_FOLLOWER);
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.firstName = userJSON.getString("first_name");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    		
    	}
    	
    	try
    	{
    		this.lastName = userJSON.getString("last_name");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.fullName = userJSON.getString("full_name");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.bio = userJSON.getString("bio");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.location = userJSON.getString("location");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.websiteURL = userJSON.getString("website");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}

        try
        {
            String rawAvatarURL = userJSON.getString("avatar");
            try
            {
                // The avatar arrives percent-encoded and is decoded here; for example "a%2Fb.png"
                // becomes "a/b.png", and a "+" would turn into a space. UTF-8 is always supported,
                // so the inner catch is not reached in practice.
                this.avatarURL = URLDecoder.decode(rawAvatarURL, "UTF-8");
            }	    	
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
    	{
    		// Error in API
    	}
        
        try
    	{
    		this.thumbnailURL = userJSON.getString("thumbnail");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.profileURL = userJSON.getString("profile_url");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.redirect = userJSON.getJSONObject("post_shout_redirect");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.followerCount = userJSON.getInt("follower_count");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.followingCount = userJSON.getInt("following_count");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.numberOfShouts = userJSON.getInt("shout_count");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.approvedToSell = userJSON.getBoolean("approved_to_sell");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.maxRecordLength = userJSON.getInt("max_record_length");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.socialSharing = userJSON.getJSONObject("sharing_info");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.notifications = userJSON.getJSONObject("notifications");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.latestVersions = userJSON.getJSONObject("latest_versions");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.follows = userJSON.getJSONObject("follows");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.username = userJSON.getString("full_name");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.bannerURL = userJSON.getString("banner_url");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		this.brand = userJSON.getBoolean("is_brand");
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    	
    	try
    	{
    		// Commerce is built only when "commerce" holds an object; otherwise commerce stays
    		// null.
    		this.commerce = new Commerce(userJSON.getJSONObject("commerce"));
    	}
    	catch (Exception e)
    	{
    		// Error in API
    	}
    }
    
    /**
     * Android rebuilds users from a Parcel through this, calling the Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
	{
	    public User[] newArray(int size)
	    {
	        return new User[size];
	    }
	
	    public User createFromParcel(Parcel in)
	    {
	        return new User(in);
	    }
	};
	
	/**
	 * Reads values in exactly writeToParcel's order; dateJoined and lastLogin are not carried and
	 * come back null.
	 */
	public User(Parcel in)
	{
		this.identifier = in.readString();
		this.isPrivate = (in.readByte() == 1);
		this.isFollowing = (in.readByte() == 1);
		this.isFollower = (in.readByte() == 1);
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.fullName = in.readString();
		this.bio = in.readString();
		this.location = in.readString();
		this.websiteURL = in.readString();
		this.avatarURL = in.readString();
		this.thumbnailURL = in.readString();
		this.profileURL = in.readString();
		this.followerCount = in.readInt();
		this.followingCount = in.readInt();
		this.numberOfShouts = in.readInt();
		this.approvedToSell = (in.readByte() == 1);
		this.maxRecordLength = in.readInt();
		try
		{
			// writeToParcel writes "" for a null object, and parsing "" throws JSONException, so
			// the field stays null as it was before parceling; the stack trace is printed in that
			// case.
			this.socialSharing = new JSONObject(in.readString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			this.notifications = new JSONObject(in.readString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			this.latestVersions = new JSONObject(in.readString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			this.follows = new JSONObject(in.readString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		this.username = in.readString();
		this.bannerURL = in.readString();
		this.brand = (in.readByte() == 1);
		try
		{
			// Same empty-string case as above, logged through Utilities.debug instead.
			this.redirect = new JSONObject(in.readString());
		}
		catch (JSONException e)
		{
			Utilities.debug("d", "shoutomatic", e.getMessage());
		}
		// A null commerce is written as null by writeParcelable and read back as null.
		this.commerce = in.readParcelable(Commerce.class.getClassLoader());		
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	// Write out all values
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.identifier);
		out.writeByte((byte) (this.isPrivate ? 1 : 0));
		out.writeByte((byte) (this.isFollowing ? 1 : 0));
		out.writeByte((byte) (this.isFollower ? 1 : 0));
		out.writeString(this.firstName);
		out.writeString(this.lastName);
		out.writeString(this.fullName);
		out.writeString(this.bio);
		out.writeString(this.location);
		out.writeString(this.websiteURL);
		out.writeString(this.avatarURL);
		out.writeString(this.thumbnailURL);
		out.writeString(this.profileURL);
		out.writeInt(this.followerCount);
		out.writeInt(this.followingCount);
		out.writeInt(this.numberOfShouts);
		out.writeByte((byte) (this.approvedToSell ? 1 : 0));
		out.writeInt(this.maxRecordLength);
		// The null check avoids calling toString on a missing object; "" is written instead and
		// the reader turns it back into null.
		out.writeString(this.socialSharing != null ? this.socialSharing.toString() : "");
		out.writeString(this.notifications != null ? this.notifications.toString() : "");
		out.writeString(this.latestVersions != null ? this.latestVersions.toString() : "");
		out.writeString(this.follows != null ? this.follows.toString() : "");
		out.writeString(this.username);
		out.writeString(this.bannerURL);
		out.writeByte((byte) (this.brand ? 1 : 0));
		out.writeString(this.redirect != null ? this.redirect.toString() : "");
		out.writeParcelable(this.commerce, flags);
	}
	
	// Follow or unfollow a user
	public void toggleIsFollowing()
	{
		// Sends an unfollow when isFollowing is true and a follow otherwise. The flag itself is
		// not changed here, so it keeps its old value after the request.
		// Follow API
		String shoutOmaticURL = String.format("%susers/follow/%s/", Constants.API_URL, this.identifier);
        
		// DELETE removes the follow, POST adds it
		
		// Apply the HTTPS Client
        AsyncHttpsClient client = new AsyncHttpsClient();
		
		// Apply authorization
		UserAuthenticationManager manager = UserAuthenticationManager.sharedManager();
		// Without a key no AUTHORIZATION header is added and the request goes out without one.
		if (manager.apiKey != null)
		{
			client.addHeader("AUTHORIZATION", manager.apiKey);			
		}
		
		// Example: identifier "42" gives Constants.API_URL followed by "users/follow/42/", sent as
		// DELETE when already following and as POST otherwise.
		if (this.isFollowing)
		{
			// Delete ...
			client.delete(shoutOmaticURL, new JsonHttpResponseHandler()
			{
				// Only the JSONObject failure overload is overridden; failures with an array or
				// text body fall through to the handler's own methods.
				public void onFailure(Throwable error, JSONObject response)
				{
					Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
					Utilities.debug("d", "shoutomatic", String.format("Failed to remove following for User! Error: %s", error.getMessage()));
				}
				
				public void onFinish()
				{
					Utilities.debug("e", "shoutomatic", "Finished removing follow of user!");
					super.onFinish();
				}
			});
		}
		else
		{
			// Post...
			client.post(shoutOmaticURL, new JsonHttpResponseHandler()
			{
				public void onFailure(Throwable error, JSONObject response)
				{
					Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
					Utilities.debug("e", "shoutomatic", String.format("Failed to add following for User! Error: %s", error.getMessage()));
				}
				
				public void onFinish()
				{
					Utilities.debug("e", "shoutomatic", "Finished adding follow of user!");
					super.onFinish();
				}
			});
		}
	}
	
	// Clear notifications
	public void clearDirectShoutNotifications() throws JSONException
	{
		// Changes the signed-in user's notifications, not this object's, so a signed-in user with
		// a loaded notifications object is needed; the put replaces any earlier direct_shouts
		// count with 0.
		UserAuthenticationManager.sharedManager().authenticatedUser.notifications.put("direct_shouts", 0);
	}
}
