/*
 * Lists the signed-in user's social sharing targets and whether each one auto-shares, on a screen
 * started with a TempShout extra. onCreate stores that shout, takes the authenticated user as
 * currentShouter and sets an adapter over mUserSites. onResume then rebuilds mUserSites from the
 * user's socialSharing JSON, one row per entry under each site's "shares" object. Cancel and back
 * both return the unchanged TempShout with RESULT_CANCELED and finish.
 */
package com.Fenmeno.shoutomatic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSharingActivity extends ListActivity {

	/**
	 * Received in onCreate and handed back unchanged in the result intent.
	 */
	TempShout mTempShout;
	private ArrayList<UserProfileActivity.SiteInformation> mUserSites;
	/**
	 * Both flags turn true only when a signed-in user exists; authed is passed into each
	 * SiteInformation built for a row.
	 */
	public Boolean authed = false;
	public Boolean userIsSelf = false;
	User currentShouter;
	
	//grab the context
	public Context getClassActivity(){return this;}
	
	Button buttonCancelChanges;
	
	/**
	 * Static, so it holds the user that any instance read last.
	 */
	public static User authenticatedUser;	

	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	      
    	 mUserSites = new ArrayList<UserProfileActivity.SiteInformation>();
				
		 //grab the CurrentShout
		 Intent sender = getIntent();
		 mTempShout = (TempShout)sender.getParcelableExtra("temp_shout");
		 
		 UserAuthenticationManager.sharedManager();
	     authenticatedUser = UserAuthenticationManager.authenticatedUser;
	 
		 // currentShouter is set only here. getSocialShares, which runs in onResume, reads it, so
		 // this screen needs a signed-in user.
		 if(authenticatedUser != null){
	    	authed = true;
	    	userIsSelf = true;
	    	currentShouter = authenticatedUser;
		 }	    	

		setContentView(R.layout.social_sharing);
		
		buttonCancelChanges = (Button)findViewById(R.id.buttonCancelChanges);
		// Cancel ends the screen the same way back does, through returnCancel.
		buttonCancelChanges.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				//close it
				returnCancel();
			}
		});
	  
		//just get all of the social shares of the current user
		mUserSites = new ArrayList<UserProfileActivity.SiteInformation>();
		final Context curContext = this.getBaseContext();

		// Each row is inflated anew and reads mUserSites by position.
		super.setListAdapter(new BaseAdapter() {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//Inflate
				View v = getLayoutInflater().inflate(R.layout.social_sharing_cell, null);
				
				UserProfileActivity.SiteInformation si = mUserSites.get(position);
				
				TextView shareRow = (TextView)v.findViewById(R.id.siteNameTextView);
					
				TextView shareType = (TextView)v.findViewById(R.id.shareTypeTextView);
				
				EditText shareMessage = (EditText)v.findViewById(R.id.shareMessage);
					
				int imageResource = 0;
				// Services other than the three listed leave imageResource at 0, so the icon gets
				// resource 0.
				switch ( si.getSocialService() ) {
				case Facebook:
					imageResource = R.drawable.facebook_small;
					break;
				case LinkedIn:
					imageResource = R.drawable.linkedin_logo_small;
					break;
				case Twitter:
					imageResource = R.drawable.twitter_small;
					break;
				default:
					break;
				}
				//if its linked in
		    	if(si.getSocialService() == UserProfileActivity.SiteInformation.SocialService.LinkedIn){
		    		// Either spelling of the LinkedIn wall name is shown as "My LinkedIn Wall";
		    		// other LinkedIn share names and all non-LinkedIn names are shown as stored.
		    		if(si.getShareName().compareTo("My Linked In Wall") == 0 || si.getShareName().compareTo("My LinkedIn Wall") == 0)
		    			shareRow.setText("My LinkedIn Wall");
		    		else
		    			shareRow.setText(si.getShareName());
		    			
		    	}else{
		    		shareRow.setText(si.getShareName());
		    	}
					
		    	((ImageView)v.findViewById(R.id.siteImageView)).setImageResource(imageResource);
				
					// Auto-sharing rows show "sharing" in black with the message box visible;
					// other rows show "not sharing" in red with the box removed from the layout.
					if(si.getAutoShare()){
						shareType.setText("sharing");
						shareType.setTextColor(Color.parseColor("#000000"));
						shareMessage.setVisibility(View.VISIBLE);
					}
					else{
						shareType.setText("not sharing");
						shareType.setTextColor(Color.parseColor("#FF0000"));
						shareMessage.setVisibility(View.GONE);
					}
					
					// Rows are made clickable with an empty listener, so tapping a row does
					// nothing.
					v.setClickable(true);
					
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
					
					return v;
				}
				
				
				@Override
				public long getItemId(int position) {

					return position;
				}
				
				
				@Override
				public UserProfileActivity.SiteInformation getItem(int position) {
					return mUserSites.get(position);
				}
				
				
				@Override
				public int getCount() {

					return mUserSites.size();
				}
			});
		  
	 }   
	  

	@Override
	 public void onResume(){
		 super.onResume();   
		 
		 this.getSocialShares();
	 }
	 
	
	/**
	 * Walks socialSharing as site key to site object, then each site's "shares" object as link ID
	 * to share object, building one SiteInformation per share from the site key and that share
	 * object.
	 */
	public void getSocialShares(){
		
		Iterator<String> i;
		
		// Every resume reads the shares again, so the rows start empty.
		mUserSites.clear();
		if(currentShouter.socialSharing != null){
			
			i = currentShouter.socialSharing.keys();
			
			while ( i.hasNext() ) {
				String nextHit = i.next();
				
				try {
					JSONObject nextSiteInfo = currentShouter.socialSharing.getJSONObject(nextHit);
					// A site without a "shares" object throws here and is skipped whole, while the
					// other sites are still read.
					JSONObject shares = nextSiteInfo.getJSONObject("shares");
					
					Iterator<String> it =  shares.keys();
					
					while ( it.hasNext() ) {
						String linkID = it.next();
						
						try {
							
							// A share that fails to build is logged and skipped on its own.
							UserProfileActivity.SiteInformation curShare = new UserProfileActivity.SiteInformation(currentShouter, authed, nextHit, shares.getJSONObject(linkID));
							// The share ID is set from the object's own toString result.
							curShare.setShareID(curShare.toString());
							mUserSites.add(curShare);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		// The adapter is notified only when at least one share was found.
		if(mUserSites.size() > 0){
			((BaseAdapter)super.getListAdapter()).notifyDataSetChanged();
		}
	
	}
	
	
	@Override
	public void onBackPressed(){
		// The result is set before anything finishes, since finish hands it on.
		returnCancel();
		super.onBackPressed();
	}
	
	
	/**
	 * The unchanged TempShout goes back with RESULT_CANCELED, so the caller gets its shout back on
	 * every exit that passes through here.
	 */
	public void returnCancel(){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("temp_shout", mTempShout);
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	

}
