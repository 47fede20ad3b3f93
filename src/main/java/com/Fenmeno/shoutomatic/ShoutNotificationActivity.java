package com.Fenmeno.shoutomatic;

import android.content.Intent;
import android.os.Bundle;

import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Handle app navigation by hitting the menu button.
 * User chooses where to go here.
 */
public class ShoutNotificationActivity extends SherlockFragmentActivity {

    /**
     * This static field is shared by all instances and is overwritten on every onCreate.
     */
    public static User authenticatedUser = null;
    Boolean authed;
    Boolean userIsSelf;
    
    ActionBar ab;
    String shouter; // of a shout
    
    /**
     * Set only when signed in, to the signed-in user.
     */
    User currentShouter; // current shouter
    
    private MenuItem direct_shouts; // menu item to disable if user is not logged in
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_layout);
        
        // provide back arrow, keep logo
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        
        // check to see if this is the authenticated user.
        UserAuthenticationManager.sharedManager();
        authenticatedUser = UserAuthenticationManager.authenticatedUser;
        userIsSelf = false;
        authed = false;
        
        // When signed in, the shouter becomes the user's own identifier.
        if (authenticatedUser != null) {
            // hey!  You're logged in, aren't you?
            authed = true;
            shouter = authenticatedUser.identifier;
            userIsSelf = true;
            currentShouter = authenticatedUser;
        }
        else if (shouter == null || shouter == String.format("")) {
            // app is dysfunctional, return to MainActivity
            Utilities.graphicalToast(this, 
                "There was an Error - Profile ID is blank - App User and Shouter is null!", 
                null, null, null);
            Intent goBackHome = new Intent(ShoutNotificationActivity.this, MainActivity.class);
            goBackHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goBackHome);
        }
    }
    
    /**
     * Create Menu.
     * @param Menu the menu
     * @return true ALWAYS
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.menu_w_quit, menu);
        
        // disable the items that need a signed-in user
        direct_shouts = menu.findItem(R.id.direct_shouts);
        MenuItem profile = menu.findItem(R.id.user_profile);
        // authed is a Boolean set in onCreate, so it is non-null by the time the menu is built.
        if(authed == false){
            direct_shouts.setEnabled(false);
            profile.setEnabled(false);
        }
        
        return true;
    }
    
    // go where the user wants to go!
    /**
     * Handle Item selection.
     * @return true if we handle the selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids return false.
        boolean handled = false;
        int optionID = item.getItemId();
     
        // Stream works without sign-in but sends the user to MainActivity instead of TabsActivity.
        if (optionID == R.id.stream) {
            if(authed){
                // launch user stream
                Intent shoutStream = new Intent(ShoutNotificationActivity.this, TabsActivity.class);
                startActivity(shoutStream);
            } else{
                 // launch unauth'ed login
                Intent shoutStream = new Intent(ShoutNotificationActivity.this, MainActivity.class);
                startActivity(shoutStream);
            } handled = true;
        } 
  
        else if (optionID == R.id.direct_shouts) {
            if(authed){
                // launch direct shouts
                Intent directShouts = new Intent(ShoutNotificationActivity.this, DirectShoutsActivity.class);
                startActivity(directShouts);
            }else{
                Utilities.graphicalToast(ShoutNotificationActivity.this, "Please sign in to see Direct Shouts.",null,null,null);
            } handled = true;
        } 
        
        else if (optionID == R.id.record_shout) {
            if(authed){
                // launch record shout
                Intent recordShout = new Intent(ShoutNotificationActivity.this, RecordShoutActivity.class);
                startActivity(recordShout);
            }else{
                Utilities.graphicalToast(ShoutNotificationActivity.this, "Please sign in to Shout.",null,null,null);
            }
            handled = true;
        } 
        
        else if (optionID == R.id.search_shouts) {
            if(authed){
                // launch search func
                Intent searchShouts = new Intent(ShoutNotificationActivity.this, SearchShoutsActivity.class);
                startActivity(searchShouts);
            }else{
                Utilities.graphicalToast(ShoutNotificationActivity.this, "Please sign in to Search Shouters and Shouts.",null,null,null);
            } handled = true;
        } 
        
        else if (optionID == R.id.user_profile) {
            // launch user profile
            Intent userProfile = new Intent(ShoutNotificationActivity.this, UserProfileActivity.class);
            userProfile.putExtra("fromTab", true);
            userProfile.putExtra("shouter_id", authenticatedUser.identifier);
            startActivity(userProfile);
            handled = true;
        } 
        
        else if (optionID == Constants.ANDROID_HOME) {
            // home activity
            Intent goHome;
            if(authed){
                goHome = new Intent(ShoutNotificationActivity.this, TabsActivity.class);
            }else{
                goHome = new Intent(ShoutNotificationActivity.this, MainActivity.class);
            }
            goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goHome);
            handled = true;
        } 
        
        else if (optionID == R.id.quit_app) {
            // quit the app
            Utilities.exitApp(this,0);
            handled = true;
        } 
        
        return handled;
    }
    
}
