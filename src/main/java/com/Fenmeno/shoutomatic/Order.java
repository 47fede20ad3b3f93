package com.Fenmeno.shoutomatic;

import android.os.Parcel;
import android.os.Parcelable;

import com.Fenmeno.shoutomatic.util.Utilities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order parsed from JSON that can be passed between components as a Parcelable.
 */
public class Order implements Parcelable
{
	String identifier;
	
	// Title of Order
	String title;
	// Order message
	String message;
	// Seller's user object
	User seller;
	// Buyer's user object
	User buyer;
	// Order status, e.g. purchased or delivered
	String status;
	// Shout that fulfilled the order
	TempShout fulfilledShout;
	// Purchase Date
	Date purchaseDate;
	Boolean expired;
	
	/**
	 * Each field is read on its own, so a missing or mistyped key leaves only that field null and
	 * parsing carries on.
	 */
	public Order(JSONObject dictionary)
	{
		try
		{
			this.title = dictionary.getString("title");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.message = dictionary.getString("message");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.identifier = dictionary.getString("shout_id");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.status = dictionary.getString("status");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// User object construction and Date Formatting
		try
		{
			// Buyer and seller are null when their key is absent. A present but non-object value
			// also leaves them unset.
			this.buyer = (dictionary.has("buyer") ? (new User(dictionary.getJSONObject("buyer"))) : null);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.seller = (dictionary.has("seller") ? (new User(dictionary.getJSONObject("seller"))) : null);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		this.purchaseDate = null;
		
		try
		{
			String utcDateString = dictionary.getString("purchased");
			
			// An empty date string leaves purchaseDate null.
			if(utcDateString != null && utcDateString.compareTo("") != 0)
			{
				// Next line converts the received UTC date to a Java date.
				this.purchaseDate = Utilities.getDateFromUTCString(utcDateString);
			}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			expired = dictionary.getBoolean("expired");
		} 
		catch (JSONException e)
		{
			// expired is never left null, so the unboxing in writeToParcel cannot fail on a
			// constructed order.
			expired = false;
			e.printStackTrace();
		}
	}
	
	// json.getString() and json.getJSONObject() throw exceptions when the key doesn't exist.
	public Order(JSONObject dictionary, String shoutOrderID)
	{	
		try
		{
			this.title = dictionary.getString("title");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.message = dictionary.getString("message");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// The identifier comes from the caller instead of "shout_id".
		this.identifier = shoutOrderID;
		
		try
		{
			this.status = dictionary.getString("status");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// User object construction and Date Formatting
		try
		{
			// With no has() check, a missing key is caught below and buyer stays null.
			this.buyer = new User(dictionary.getJSONObject("buyer"));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.seller = new User(dictionary.getJSONObject("seller"));
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		this.purchaseDate = null;
		
		try
		{
			String utcDateString = dictionary.getString("purchased");
			
			if(utcDateString != null && utcDateString.compareTo("") != 0)
			{
				// Next line converts the received UTC date to a Java date.
				this.purchaseDate = Utilities.getDateFromUTCString(utcDateString);
			}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			expired = dictionary.getBoolean("expired");
		} 
		catch (JSONException e)
		{
			expired = false;
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	// Writes the fields into the parcel
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order here must match the read order in Order(Parcel) exactly. Reordering
		// either side mixes up the fields.
		out.writeString(title);
		out.writeString(message);
		out.writeString(identifier);
		out.writeString(status);
		out.writeParcelable(buyer, flags);
		out.writeParcelable(seller, flags);
		out.writeParcelable(fulfilledShout, flags);
		out.writeString(Utilities.getUTCStringFromDate(purchaseDate));
		out.writeByte((byte) (expired ? 1 : 0));
	}
	
	// Recreates the fields in the order writeToParcel wrote them
	public Order(Parcel in) throws JSONException
	{
		this.title = in.readString();
		this.message = in.readString();
		this.identifier = in.readString();
		this.status = in.readString();
		this.buyer = in.readParcelable(User.class.getClassLoader());
		this.seller = in.readParcelable(User.class.getClassLoader());
		this.fulfilledShout = in.readParcelable(TempShout.class.getClassLoader());
		String purchased = in.readString();
		this.purchaseDate = purchased != null ? Utilities.getDateFromUTCString(purchased) : null;
		this.expired = in.readByte() == 1;
	}

	// CREATOR attribute needed to have a bundle recreate the object
	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>()
	{
		@Override
		public Order createFromParcel(Parcel in)
		{
			// Returns null when reading throws, so callers can get a null order.
			Order order = null;
			
			// Recreates the object from the fields in the parcel.
			try
			{
				order = new Order(in);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return order;
		}

		@Override
		public Order[] newArray(int size)
		{
			return new Order[size];
		}
	};
	
	public String getStatusDetail()
	{
		// Matching is exact and case-sensitive. "purchased" becomes "Purchased" and "delivered"
		// becomes "Delivered". Any other value, or null, gives "Unknown Status".
		String detailStatus = "Unknown Status";
		
		if(this.status != null)
		{
			// kStatusPurchased
			if(this.status.compareTo("purchased") == 0)
			{
				detailStatus = "Purchased";
			}
			// kStatusDelivered
			else if(status.compareTo("delivered") == 0)
			{
				detailStatus = "Delivered";
			}
		}
		return detailStatus;
	}
}
