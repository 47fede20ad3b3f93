/*
 * Lets the user search either shouts or users by text and shows the results in one list. The radio
 * group chooses the mode. The keyboard's search action sends a GET to shouts/search-stream.json or
 * users/search.json with the URL-encoded query and limit=10. It then fills mShouts or mUsers from
 * the returned JSON array and tells the adapter to redraw. SearchAdapter and onListItemClick read
 * the checked radio button on every call, so the row count, the rows and the click targets all
 * follow whichever list that button selects. authed, set in onCreate, decides which menu items are
 * enabled and where navigation leads.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchShoutsActivity extends SherlockListActivity {
    private ActionBar ab;
    private String shouter;
    private Boolean authed;
    /**
     * authenticatedUser and apiKey are static, so each instance's onCreate overwrites them for
     * every instance.
     */
    public static User authenticatedUser;
    public static String apiKey; 
    /**
     * The two lists are kept separately. A search replaces only the list for the mode checked when
     * it was sent, so switching modes shows the other list's earlier results.
     */
    private ArrayList<Shout>mShouts = new ArrayList<Shout>();
    private ArrayList<User>mUsers = new ArrayList<User>();
    /**
     * The adapter exists from construction but reads shoutsUsers on every call, so onCreate must
     * assign the radio group before setListAdapter lets the list query it.
     */
    private SearchAdapter searchAdapter = new SearchAdapter();
    private RadioGroup shoutsUsers;
    ProgressDialog progressDialog;
    /**
     * These three views are reassigned for every shout row in getView, so they hold only the most
     * recently built row's icons.
     */
    private ImageView locationIsActive;
    private ImageView pictureIsActive;
    private ImageView shoutURLIsActive;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_shouts);
        
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // set authenticated to false initially
        authed = false;

        // getExtras() returns null for an intent with no extras. The catch turns the resulting
        // exception into a null shouter.
        try {
            shouter = getIntent().getExtras().getString("shouter_id");
        } catch (Exception e) {
            // didn't receive shouter_id extra
            shouter = null;
        }

        // get the currently authenticated user
        UserAuthenticationManager.sharedManager();
        authenticatedUser = UserAuthenticationManager.authenticatedUser;
        apiKey = UserAuthenticationManager.apiKey;

        // authed is true only when the manager has a signed-in user. Otherwise it keeps the false
        // set above.
        if (authenticatedUser != null) {
            authed = true;
            if (shouter != null) {
                shouter.equals(authenticatedUser);
            }
        }
        shoutsUsers = (RadioGroup)findViewById(R.id.shoutsUsersRadioGroup);
        // The rows come from the list the checked choice names, so a switch redraws them.
        shoutsUsers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            }
        });

        setListAdapter(searchAdapter);

        final EditText searchEditText = (EditText)findViewById(R.id.search);
        
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // handled starts true and becomes false only for editor actions other than search,
                // leaving those to the system.
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The mode is read when the search is sent, not when the reply arrives.
                    if (shoutsUsers.getCheckedRadioButtonId() == R.id.shoutsRadio) {
                        String query = v.getText().toString();
                        query = Utilities.encodeURLString(query);
                        // Build ShoutStream URL
                        String baseURL = "shouts/search-stream.json?query=%s&limit=10";
                        // API_URL becomes part of the format string, so it must hold no % of its
                        // own. An encoded query q gives API_URL +
                        // shouts/search-stream.json?query=q&limit=10.
                        String shoutOmaticURL = String.format(Constants.API_URL + baseURL, query);

                        // make HTTP get request
                        AsyncHttpsClient client = new AsyncHttpsClient();
                        // The dialog opens before the request is sent and is closed only in
                        // onFinish, which follows both success and failure.
                        progressDialog = Utilities.createProgressDialog(SearchShoutsActivity.this);
                        client.addHeader("AUTHORIZATION", apiKey);
                        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONArray response) {
                                // response will contain all the shouts
                                // parse and populate through the ListView

                                // make sure shouts list is clear before adding new shouts
                                mShouts.clear();

                                // On an empty response the keyboard stays open and the toast is
                                // shown.
                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            // An element that fails to parse is skipped after its
                                            // stack trace is printed, so mShouts can end up
                                            // shorter than the response.
                                            Shout shout = new Shout((JSONObject)response.get(i));
                                            mShouts.add(shout);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Hide the keyboard after we receive a response
                                    InputMethodManager imm = (InputMethodManager)getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                                } else {
                                    Utilities.graphicalToast(SearchShoutsActivity.this, 
                                            "Sorry, there were no results for your search.", 
                                            null, null, null);
                                }
                                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                            }

                            @Override 
                            public void onFailure(Throwable error, JSONObject response) {
                                Utilities.debug("d", "shoutomatic", 
                                        String.format("response %s", response.toString()));
                                //error toasty
                                Utilities.graphicalToast(SearchShoutsActivity.this, 
                                        "Sorry, there was a problem searching the Shouts.", 
                                        null, null, null);
                            }
                            
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // Closing the dialog here covers both the success path and the
                                // failure path.
                                Utilities.closeProgressDialog(progressDialog);
                            }
                        });
                    } else {
                        // Mirrors the shout branch but fills mUsers. For an encoded query q the
                        // path is users/search.json?query=q&limit=10.
                        String query = v.getText().toString();
                        query = Utilities.encodeURLString(query);
                        // Build user search URL
                        String baseURL = "users/search.json?query=%s&limit=10";
                        String shoutOmaticURL = String.format(Constants.API_URL + baseURL, query);

                        // make HTTP get request
                        AsyncHttpsClient client = new AsyncHttpsClient();
                        progressDialog = Utilities.createProgressDialog(SearchShoutsActivity.this);
                        client.addHeader("AUTHORIZATION", apiKey);
                        client.get(shoutOmaticURL, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONArray response) {
                                // response will contain all the users
                                // parse and populate through the ListView

                                // make sure users list is clear before adding new users
                                mUsers.clear();

                                if (response.length() > 0) {
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            // As with shouts, an unparseable element is skipped,
                                            // so mUsers can hold fewer entries than the response.
                                            User user = new User((JSONObject)response.get(i));
                                            mUsers.add(user);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Hide the keyboard after we receive a response
                                    InputMethodManager imm = (InputMethodManager)getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                                } else {
                                    Utilities.graphicalToast(SearchShoutsActivity.this,
                                            "Sorry, there were no results for your search.",
                                            null, null, null);
                                }
                                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                            }

                            @Override 
                            public void onFailure(Throwable error, JSONObject response) {   
                                Utilities.debug("d", "shoutomatic", 
                                        String.format("response %s", response.toString()));
                                //error toasty
                                Utilities.graphicalToast(SearchShoutsActivity.this,
                                        "Sorry, there was a problem searching the Users.", 
                                        null, null, null);
                            }
                            
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // Same dialog handling as the shout request. The shared
                                // progressDialog field holds whichever dialog was created last.
                                Utilities.closeProgressDialog(progressDialog);
                            }
                        });
                    }
                } else {
                    handled = false;
                }
                
                return handled;
            }
        });
        
        // The radio group shows only while the search field has focus. The adapter and click
        // handler keep reading its checked id while it is hidden.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    shoutsUsers.setVisibility(View.VISIBLE);
                } else {
                    shoutsUsers.setVisibility(View.GONE);
                }
            }
        });
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // goto PlayShoutActivity for shouts, UserProfileActivity for users
        if (shoutsUsers.getCheckedRadioButtonId() == R.id.shoutsRadio) {
            Intent playShout = new Intent(SearchShoutsActivity.this, PlayShoutActivity.class);
            // The player receives both the creator's identifier and the shout's own identifier.
            playShout.putExtra("shouter_id", mShouts.get(position).getCreator().identifier);
            playShout.putExtra("shout_identifier", mShouts.get(position).mShoutID);
            startActivity(playShout);
        } else {
            Intent userProfile = new Intent(SearchShoutsActivity.this, UserProfileActivity.class);
            userProfile.putExtra("shouter_id", mUsers.get(position).identifier);
            // Search results open profiles with fromTab false, while the menu's own-profile entry
            // passes true.
            userProfile.putExtra("fromTab", false);
            startActivity(userProfile);
        }
    }
    
    @Override
    public void onBackPressed() {

        // Back does not simply finish. It starts TabsActivity or MainActivity with CLEAR_TOP,
        // dropping activities above that target.
        Intent goBack;
        if (authed) {
            goBack = new Intent(SearchShoutsActivity.this, TabsActivity.class);
        } else {
            goBack = new Intent(SearchShoutsActivity.this, MainActivity.class);
        }
        // go to previous activity in stack
        goBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goBack);
    }

    /*
     * Create Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Signed out, only search and direct shouts are disabled. The profile item stays enabled
        // and falls back to the shouter_id extra.
        getSupportMenuInflater().inflate(R.menu.menu, menu);
        // disable certain menu items if not authenticated
        if (!authed) {
            MenuItem ser_shouts = menu.findItem(R.id.search_shouts);
            MenuItem dir_shouts = menu.findItem(R.id.direct_shouts);
            ser_shouts.setEnabled(false);
            dir_shouts.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int optionID = item.getItemId();
        // handle all other menu items
        if (optionID == R.id.stream) {
            Intent shoutStream;
            if (authed) {
                shoutStream = new Intent(SearchShoutsActivity.this, TabsActivity.class);
                startActivity(shoutStream);
            } else {
                shoutStream = new Intent(SearchShoutsActivity.this, MainActivity.class);
                startActivity(shoutStream);
            }
        } else if (optionID == R.id.direct_shouts) {
            Intent directShouts = new Intent(SearchShoutsActivity.this, DirectShoutsActivity.class);
            // Reads authenticatedUser.identifier, and onCreateOptionsMenu disables this item when
            // no one is signed in.
            directShouts.putExtra("shouter_id", authenticatedUser.identifier);
            startActivity(directShouts);
        } else if (optionID == R.id.record_shout) {
            if (authed) {
                Intent recordShout = new Intent(SearchShoutsActivity.this, RecordShoutActivity.class);
                startActivity(recordShout);
            } else {
                Utilities.graphicalToast(SearchShoutsActivity.this,
                        "Please sign in to Shout.", null, null, null);
            }
        } else if (optionID == R.id.user_profile) {
            // build profile intent
            Intent userProfile = new Intent(SearchShoutsActivity.this, UserProfileActivity.class);
            // Signed in, the user's own profile opens with fromTab true. Signed out, the profile
            // for this screen's shouter_id extra opens instead, and that extra may be null.
            if (authed) {
                userProfile.putExtra("fromTab", true);
                userProfile.putExtra("shouter_id", authenticatedUser.identifier);
            } else {
                userProfile.putExtra("shouter_id", shouter);
            }
            startActivity(userProfile);
        } else if (optionID == Constants.ANDROID_HOME) {
            Intent goHome;
            if (authed) {
                goHome = new Intent(SearchShoutsActivity.this, TabsActivity.class);
            } else {
                goHome = new Intent(SearchShoutsActivity.this, MainActivity.class);
            }
            goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goHome);
        } else {
            // Unrecognised items return false, so the framework can process them further.
            handled = false;
        }
        return handled;
    }
    
    /**
     * Every method branches on the checked radio button, so one adapter serves both result lists.
     */
    private class SearchAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // for Shouts
            if (shoutsUsers.getCheckedRadioButtonId() == R.id.shoutsRadio) {
                // get the Shouts
                v = getLayoutInflater().inflate(R.layout.shoutstreams_activity_item, null);
                Shout shout = mShouts.get(position);
                // get the metadata ImageView buttons
                locationIsActive = (ImageView)v.findViewById(R.id.locationIsActive);
                pictureIsActive = (ImageView)v.findViewById(R.id.pictureIsActive);
                shoutURLIsActive = (ImageView)v.findViewById(R.id.shoutURLIsActive);
                // check if those views were enabled and if not hide them
                if (shout.mLocation == null) {
                    locationIsActive.setVisibility(View.INVISIBLE);
                }
                if (shout.mImage == null) {
                    pictureIsActive.setVisibility(View.INVISIBLE);
                }
                if (!Utilities.notNullString(shout.mRedirectURL)) {
                    shoutURLIsActive.setVisibility(View.INVISIBLE);
                }
                // from the creator User object extract the username for viewing 
                TextView username = (TextView)v.findViewById(R.id.name);
                username.setText(shout.getCreator().username);
                // from the Shout object extract the shout name and put in view
                TextView shoutName = (TextView)v.findViewById(R.id.title);
                shoutName.setText(shout.mShoutName);
                // load creator thumbnail
                ImageLoader imageLoader = ImageLoader.getInstance();
                // The shared ImageLoader gets a default configuration before use. It then loads
                // the creator's avatar into this row's thumbnail view.
                imageLoader.init(ImageLoaderConfiguration.createDefault(SearchShoutsActivity.this));
                imageLoader.displayImage(shout.getCreator().avatarURL, 
                        (ImageView) v.findViewById(R.id.userThumbnail));
            } else {
                // for Users
                v = getLayoutInflater().inflate(R.layout.follow_layout, null);
                User user = mUsers.get(position);
                // from the User object extract the username for viewing
                TextView username = (TextView)v.findViewById(R.id.name);
                username.setText(user.username);
                // load user thumbnail
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(SearchShoutsActivity.this));
                imageLoader.displayImage(user.avatarURL, 
                        (ImageView) v.findViewById(R.id.userThumbnail));
                // The badge changes only for followed users. Other rows keep the layout's default
                // badge.
                if (user.isFollowing) {
                    ((ImageView)v.findViewById(R.id.followBadge)).setBackgroundResource(
                            R.drawable.follow_badge_active);
                }
            }
            return v;
        }  

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they change whenever a new search reorders the
            // list.
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns an element from whichever list the checked mode names, matching getView and
            // getCount.
            return (shoutsUsers.getCheckedRadioButtonId() == R.id.shoutsRadio) ? 
                    mShouts.get(position) : mUsers.get(position);
        }

        @Override
        public int getCount() {
            // In shout mode with four parsed shouts, the list shows four rows even if mUsers holds
            // ten.
            return (shoutsUsers.getCheckedRadioButtonId() == R.id.shoutsRadio) ? 
                    mShouts.size() : mUsers.size();
        }
    }

}
