/*
 * Uploads locally stored error-log files to the server's error endpoint and then returns the user
 * to a profile screen. onCreate reads the signed-in user and the intent extras, builds one shared
 * completion handler, and loops over the report names, calling submitReport for each. Each
 * submitReport call reads one file, posts it with the API key as an AUTHORIZATION header, and
 * forwards the client's callbacks to the shared handler. The shared handler counts finished
 * requests and handles the final navigation. While reportsRunning is true, Back and every menu
 * choice only show a toast and set cancelReports.
 */
package com.Fenmeno.shoutomatic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Fenmeno.shoutomatic.util.AsyncHttpsClient;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends each stored error report named in the "report_names" extra as its own POST, deletes each
 * local file once the server has taken it, and returns to the shouter's profile after every request
 * has finished. The Boolean flags are static, so every instance shares them; onCreate resets them
 * before anything reads them.
 */
public class ReportActivity extends SherlockFragmentActivity {
    /**
     * authed and userIsSelf decide which menu items onCreateOptionsMenu enables and whether Back
     * and Home lead to TabsActivity or MainActivity.
     */
    private static Boolean authed;
    private static Boolean userIsSelf;
    /**
     * Set true on the first loop pass and set false only when the shared handler sees the last
     * request finish, so it stays true for the whole upload.
     */
    private static Boolean reportsRunning; 
    private static Boolean cancelReports;
    ActionBar ab;
    int delay = 3000;
    public User authenticatedUser;
    private String apiKey;
    /**
     * reportCount is the number of names in the report_names extra. sent counts onFinish calls,
     * which follow both success and failure. Once sent reaches reportCount, every request has
     * ended, whatever its outcome.
     */
    public int reportCount;
    public int sent = 0;
    String shouter;
    String[] reportList;
    ArrayList<String> extraList;
    public int i;
    public String shoutOmaticURL;
    /**
     * After the loop this holds the last name queued. The finish log message reads this field, not
     * the name of the request that just ended.
     */
    public String reportID;
    public String baseURL;
    /**
     * Shared by every request. submitReport wraps each post in its own handler that forwards here,
     * so counting and the final navigation happen in one place.
     */
    public JsonHttpResponseHandler reportHandler;
    public ProgressDialog progressDialog;

    /**
     * Returns the activity as a Context, for use inside anonymous handlers, where this would name
     * the handler instead.
     */
    public Context getClassActivity() {
        return ReportActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        
        // get the currently authenticated user
        UserAuthenticationManager.sharedManager();
        // The result of sharedManager() is discarded. Only the manager's static fields are read
        // afterwards.
        authenticatedUser = UserAuthenticationManager.authenticatedUser;
        apiKey = UserAuthenticationManager.apiKey; 
        
        userIsSelf = false;
        reportsRunning = false;
        cancelReports = false;
        
        if (authenticatedUser != null) {
            authed = true;
            // userIsSelf becomes true only when the signed-in user's identifier equals the
            // shouter_id extra. It later disables the profile menu item.
            if (authenticatedUser.identifier.equals(getIntent().getStringExtra("shouter_id"))) {
                userIsSelf = true;
            }
        }
        else {
            authed = false;
        }
        
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        reportCount = 0;
        
        // Without a usable shouter_id the extras are not read, so reportCount stays 0 and
        // reportList stays null, and the loop below runs no passes.
        if (Utilities.notNullString(getIntent().getStringExtra("shouter_id"))) {
            shouter = getIntent().getStringExtra("shouter_id");
            extraList = getIntent().getStringArrayListExtra("report_names");
            reportCount = extraList.size();
            reportList = extraList.toArray(new String[extraList.size()]);
        }
        
        // Build ShoutOmatic URL
        baseURL = "error/create.json";
        // The %s%s format simply concatenates Constants.API_URL and baseURL, so the base must
        // already end with whatever separator the relative path needs.
        shoutOmaticURL = String.format("%s%s", Constants.API_URL, baseURL);
            
        reportHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success only logs here. Deleting the sent file happens in the per-request
                // wrapper inside submitReport.
                Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                Utilities.debug("d", "shoutomatic", String.format("response %s", response.toString()));
                Utilities.debug("e", "shoutomatic", "Failed to send report!");
                // A failure toasts but does not stop the other uploads. onFinish still runs
                // afterwards and counts this request.
                Utilities.graphicalToast(getClassActivity(), "We were unable to send report!", null, null, null);
            }
            
            @Override
            public void onFinish() {
                Utilities.debug("e", "shoutomatic", String.format("Finished sending report %s!", reportID));
                super.onFinish();
                // With reportCount 3, the first two finishes only raise sent to 1 and then 2. The
                // third raises it to 3, and 3 <= 3 closes the dialog and leaves for the profile.
                sent++;
                if (reportCount <= sent) {
                    Utilities.closeProgressDialog(progressDialog);
                    reportsRunning = false;
                    Utilities.graphicalToast(getClassActivity(), "All reports were submitted!", null, null, null);
                    // send the user back to their profile page
                    Intent userActivity = new Intent(ReportActivity.this, UserProfileActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                    // UserProfileActivity in the task, so the user lands on that profile rather
                    // than stacking another copy above this screen.
                    userActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    userActivity.putExtra("shouter_id", shouter);
                    startActivity(userActivity);
                    finish();
                }
            }
        };
        // check if the external storage directory is writable
        if (Utilities.canWriteExternalStorage(this)) {
            progressDialog = Utilities.createProgressDialog(ReportActivity.this);
            // Each pass only queues an asynchronous post, so the loop ends before any response
            // arrives.
            for (i = 0; i < reportCount; i++) {
                reportsRunning = true;
                if (cancelReports) {
                    reportCount = i - 1;
                    return;
                }
                reportID = reportList[i];
                submitReport(reportID);
            }
            // With no reports there is nothing to wait for.
            if (reportCount == 0) {
                Utilities.closeProgressDialog(progressDialog);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // handle back button
        if (reportsRunning) {
            // While uploads run, Back does not leave the screen. It only toasts and raises
            // cancelReports.
            Utilities.graphicalToast(getClassActivity(), "Reports are being were submitted, please wait...", null, null, null);
            cancelReports = true;
        }
        else {
            Intent goBack;
            // Signed-in users return to TabsActivity, others to MainActivity. CLEAR_TOP drops
            // whatever sits above that target in the task.
            if (authed) {
                goBack = new Intent(getClassActivity(), TabsActivity.class);
            } else {
                goBack = new Intent(getClassActivity(), MainActivity.class);
            }
            goBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goBack);
        }
    }

    /*
     * Create Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_w_quit, menu);
        MenuItem dir_shouts = menu.findItem(R.id.direct_shouts);
        MenuItem profile = menu.findItem(R.id.user_profile);
        // disable certain menu items if not authenticated
        if (!authed) {
            dir_shouts.setEnabled(false);
            profile.setEnabled(false);
        }
        // disable profile button if we are on our own profile
        if (authed && userIsSelf) {
            profile.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int optionID = item.getItemId();
        // block menu navigation while reports are being submitted
        if (reportsRunning) {
            Utilities.graphicalToast(getClassActivity(), "Reports are being were submitted, please wait...", null, null, null);
            cancelReports = true;
        }
        else {
            if (optionID == R.id.stream) {
                Intent shoutStream;
                if (authed) {
                    shoutStream = new Intent(getClassActivity(), TabsActivity.class);
                    startActivity(shoutStream);
                } else {
                    shoutStream = new Intent(getClassActivity(), MainActivity.class);
                    startActivity(shoutStream);
                }
                return true;
            } else if (optionID == R.id.direct_shouts) {
                if (authed) {
                    Intent directShouts = new Intent(getClassActivity(), DirectShoutsActivity.class);
                    startActivity(directShouts);
                } else {
                    Utilities.graphicalToast(getClassActivity(), "Please sign in to see Direct Shouts.", null, null, null);
                }
                return true;
            } else if (optionID == R.id.record_shout) {
                if (authed) {
                    Intent recordShout = new Intent(getClassActivity(), RecordShoutActivity.class);
                    startActivity(recordShout);
                } else {
                    Utilities.graphicalToast(getClassActivity(), "Please sign in to Shout.", null, null, null);
                }
                return true;
            } else if (optionID == R.id.search_shouts) {
                if (authed) {
                    Intent searchShouts = new Intent(this, SearchShoutsActivity.class);
                    startActivity(searchShouts); 
                } else {
                    Utilities.graphicalToast(getClassActivity(), "Please sign in to Search Shouters and Shouts.", null, null, null);
                }
                return true;
            } else if (optionID == R.id.user_profile) {
                // Opens the signed-in user's own profile with fromTab true.
                Intent userProfile = new Intent(getClassActivity(), UserProfileActivity.class);
                userProfile.putExtra("fromTab",true);
                userProfile.putExtra("shouter_id", authenticatedUser.identifier);
                startActivity(userProfile);
                return true;
            } else if (optionID == Constants.ANDROID_HOME) {
                Intent goHome;
                if (authed) {
                    goHome = new Intent(getClassActivity(), TabsActivity.class);
                } else {
                    goHome = new Intent(getClassActivity(), MainActivity.class);
                }
                goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goHome);
                return true;
            } else if (optionID == R.id.quit_app) {
                Utilities.exitApp(ReportActivity.this, 0);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the named file under ERROR_LOG_PATH and posts it with device, message and traceback
     * fields. If reading fails, the traceback is sent as an empty string. The file is deleted only
     * after a successful response, so a failed report stays on disk.
     */
    public void submitReport(final String reportID) {
        
        // The report name is the file name, so name X gives ERROR_LOG_PATH/X.
        String reportPath = String.format("%s/%s", Constants.ERROR_LOG_PATH, reportID);
        String traceback = "";
        try {
            traceback = Utilities.readFile(reportPath);
        } catch (IOException e) {
            Utilities.debug("e", "ShoutOmatic", e.getMessage());
            e.printStackTrace();
        }

        // build error request
        RequestParams params = new RequestParams();
        params.put("version", "1.4");
        params.put("device", Utilities.encodeURLString(Constants.PHONE_MODEL));
        params.put("class_name", "Android App Error Report");
        params.put("message", String.format("A new Android App Error report with ID: %s", reportID));
        params.put("traceback", traceback);
        params.put("url", "http://voiceapp.example/private/error/create.json");

        // make HTTP post request
        AsyncHttpsClient client = new AsyncHttpsClient();
        // The AUTHORIZATION header is added only when an API key exists, so a signed-out user
        // posts without it.
        if (apiKey != null) {
            client.addHeader("AUTHORIZATION", apiKey);
        }

        // Each post gets a fresh client and handler. This wrapper captures the reportID parameter,
        // so it deletes the right file even though the field of the same name has moved on by the
        // time the response arrives.
        client.post(shoutOmaticURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                reportHandler.onSuccess(response);
                // delete the report once it has been sent
                if (!deleteReport(reportID)) {
                    Utilities.graphicalToast(getClassActivity(), 
                            "We were unable to delete sent report with ID: " + reportID + "!", 
                            null, null, null);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                reportHandler.onFailure(error, response);
            }

            @Override
            public void onFinish() {
                reportHandler.onFinish();
            }
        });
        
    }
    
    /**
     * Returns true only when storage is writable, the path names an existing non-directory file,
     * and File.delete succeeds. A missing file, a directory, or an exception from delete all give
     * false.
     */
    public Boolean deleteReport(String reportName) {
        Boolean deleteOK = false;
        if (Utilities.canWriteExternalStorage(this)) {
            File report = new File(Constants.ERROR_LOG_PATH + "/", reportName);
            if (report.exists() && !report.isDirectory()) {
                try {
                    deleteOK = report.delete();
                } catch (Exception e) {
                    Utilities.debug("e", "ShoutOmatic", e.getMessage());
                }
            }
        }
        
        return deleteOK;
    }
}
