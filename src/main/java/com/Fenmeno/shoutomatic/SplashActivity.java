package com.Fenmeno.shoutomatic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Fenmeno.shoutomatic.excepthandler.DefaultExceptionHandler;
import com.Fenmeno.shoutomatic.util.Utilities;

public class SplashActivity extends Activity {


	//delay variable
	public int delay = 5000;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // From the start on, a crash is saved as an error report before it is handled as usual.
	    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler)) {
	        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	    }
	    setContentView(R.layout.splashlayout);
	    Thread splashThread = new Thread() {
	        @Override
	        public void run() {
	           try {
	              int waited = 0;
	              // Sleeps in 100 ms steps until delay is reached, so a delay of 5000 takes 50
	              // steps.
	              while(waited < delay) {
	                 sleep(100);
	                 waited += 100;
	               }
	            } catch(InterruptedException e) {
	               // do nothing
	            } finally {
	                // This runs in finally, so the main activity starts even if the wait is
	                // interrupted. The splash is finished so it is not gone back to.
	                finish();
	                //send them to the activity!
	    			Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
	    			mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(mainActivity);
	    			
	            }
	        }
	   	};
	   	
	   	Utilities.graphicalToast(this, "Android App Version: 1.18", null, null, null);
	    
	    splashThread.start();
	}

}
