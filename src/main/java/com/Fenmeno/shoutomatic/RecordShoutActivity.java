/*
 * Records a short microphone clip into a temporary 3GP file in a pending_shouts folder on external
 * storage, lets the user preview it, and hands it to SaveShoutActivity inside a TempShout. Record
 * and preview each use a start/stop ImageButton pair, and the visibility of those buttons doubles
 * as the mode flag: each click handler swaps visibility first, then calls
 * shoutRecordAndStopButtonClicked or previewShoutPlayAndStopButtonClicked, which read it to choose
 * between start and stop. The integer fields mediaRecorderState and mediaPlayerState track the
 * recorder and player lifecycles, and resetRecorder rebuilds the recorder and its output file
 * whenever the recorder is not usable. A ProgressAsyncTask drives the progress bar and time labels
 * through a commands object, and closeRecorderPlayer releases everything when the screen pauses or
 * is left.
 */
package com.Fenmeno.shoutomatic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Fenmeno.shoutomatic.common.ProgressAsyncTask;
import com.Fenmeno.shoutomatic.common.ProgressAsyncTaskCommands;
import com.Fenmeno.shoutomatic.excepthandler.DefaultExceptionHandler;
import com.Fenmeno.shoutomatic.util.Utilities;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class RecordShoutActivity extends SherlockActivity {
	/**
	 * Current progress task. updateProgressBar and onPrepared replace it. stopRecorder,
	 * closeRecorderPlayer and the paused-player branch of shoutRecordAndStopButtonClicked cancel
	 * it and set it to null.
	 */
	public ProgressAsyncTask mProgressUpdater;
	/**
	 * Field initializers run before onCreate, so this object exists before any view is found; its
	 * methods touch the buttons and labels only when the task calls them.
	 */
	public ProgressAsyncTaskCommands mProgressUpdaterCommands = getNewProgressAsyncTaskCommands();
	public ProgressBar mProgressRecordPlay;
	TempShout tempShout;
	ActionBar ab;
	Runnable timelineMonitor;
	TextView startTime, endTime;
	Vibrator feedBack;
	
	// Used for Shout-Backs and Direct Shouts
    String targetIdentifier, replyIdentifier;
    
    private ImageButton recordStart;
    private ImageButton recordStop;
    private ImageButton previewPlay;
    private ImageButton previewStop;
	
    /**
     * Maximum record length in seconds, from the authenticated user; multiplied by 1000 for the
     * recorder and the progress task.
     */
    private long mMaxDuration;
    /**
     * Clip being recorded or previewed. resetRecorder deletes it and makes a new temp file each
     * time, and it stays null if that creation fails.
     */
    File file;
    File folder;
    
    ImageView wallPaperStandBy, wallPaperRecording;
    
    /**
     * Any replacement instance must get the three listeners attached in onCreate again, as the
     * recovery branch of previewShoutPlayAndStopButtonClicked does.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    MediaPlayer.OnErrorListener playerErrorListener;
    MediaPlayer.OnPreparedListener playerPreparedListener;
    MediaPlayer.OnCompletionListener playerCompletionListener;
    /**
     * The numeric order matters: the data source is set only while the state is below
     * PLAYER_PREPARED_STATE, which means idle (0) or reset (1).
     */
    public int mediaPlayerState = PLAYER_IDLE_STATE;
    public static final int PLAYER_IDLE_STATE=0;
    public static final int PLAYER_RESET_STATE=1;
    public static final int PLAYER_PREPARED_STATE=2;
    public static final int PLAYER_PAUSED_STATE=3;
    public static final int PLAYER_COMPLETED_STATE=4;
    public static final int PLAYER_ERROR_STATE=5;
    
    /**
     * Counts recoveries from PLAYER_ERROR_STATE. Preparing or completing resets it to 0, and
     * preview stops retrying once it reaches 5.
     */
    public int mediaPlayerTries = 0;
    
    public long recordStartTime = 0;

    /**
     * Null until the first resetRecorder. closeRecorderPlayer releases it but keeps the reference.
     */
    public MediaRecorder recorder;
	/**
	 * Starting a recording is never tracked as its own state, so a recorder that is recording
	 * still reads RECORDER_PREPARED_STATE.
	 */
	public int mediaRecorderState = RECORDER_IDLE_STATE;
	public static final int RECORDER_IDLE_STATE = 0;
	public static final int RECORDER_RESET_STATE = 1;
	public static final int RECORDER_PREPARED_STATE = 2;
	public static final int RECORDER_COMPLETED_STATE = 3;
	public static final int RECORDER_ERROR_STATE = 4;
	
	// Recorder listeners
	public MediaRecorder.OnErrorListener recorderErrorListener;
	public MediaRecorder.OnInfoListener recorderInfoListener;
	
	/**
	 * Generate new commands for the Progress Bar.
	 * 
	 * @return A new ProgressAsyncTaskCommands instance
	 */
	public ProgressAsyncTaskCommands getNewProgressAsyncTaskCommands() {
		ProgressAsyncTaskCommands commands = new ProgressAsyncTaskCommands() {
			@Override
			public boolean canUpdateProgress() {
				// Progress may update only while a recording or a preview runs. This is detected
				// by the start button of either pair being hidden.
				return (recordStart.getVisibility() == View.INVISIBLE) || (previewPlay.getVisibility() == View.INVISIBLE);
			}
			
			@Override
			public void updateProgress(int increment, String time, String count) {
				mProgressRecordPlay.setProgress(increment);
				startTime.setText(time);
				endTime.setText(count);
			}

			@Override
			public void onCompleted(int max) {
				mProgressRecordPlay.setProgress(0);
				startTime.setText("0:00");
				endTime.setText(ProgressAsyncTask.formatTime(max));
				// Allow buttons to be clicked again.
				enableRecorderButtons();
				enablePlayerButtons();
				// Notify any waiting threads
				synchronized (this) {
					notify();
				}
			}
		};
		return commands;
	}

	/**
	 * Update the progress for the audio file.
	 * 
	 * @param duration
	 *            The length of the audio file
	 */
	public void updateProgressBar(long duration) {
		// Wait for any running progress updater to finish.
		while (mProgressUpdater != null
				&& mProgressUpdater.getStatus() == AsyncTask.Status.RUNNING) {
			try {
				synchronized (mProgressUpdater) {
					mProgressUpdater.wait(100);
				}
			} catch (InterruptedException ie) {
				// We'll just try again if this occurred...
			}
		}

		// Create a new instance of progress updater
		mProgressUpdaterCommands = getNewProgressAsyncTaskCommands();
		mProgressUpdater = new ProgressAsyncTask(mProgressUpdaterCommands);
		// duration is in seconds and the task gets milliseconds. For example, 60 becomes 60000.
		mProgressUpdater.execute(duration * 1000);
	}

	public Context getClassActivity() {
		return this;
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.recordshout_activity);

        // Lifts thread-policy checks on newer platforms, so file creation, prepare and the sleep
        // done on the main thread in this activity are not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        // Enable back button on title bar.
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
        // Requires authenticatedUser to be set before this screen opens.
        mMaxDuration = UserAuthenticationManager.authenticatedUser.maxRecordLength;
        
        wallPaperStandBy = (ImageView) findViewById(R.id.shout_microphone_standby);
        wallPaperRecording = (ImageView) findViewById(R.id.shout_microphone_on_the_air);
        
        // Reference the ImageButtons, Progress Bar and text views so that they can be used by their methods.
        recordStart = (ImageButton) findViewById(R.id.recordButton);
        recordStop = (ImageButton) findViewById(R.id.stopRecording);
        previewPlay = (ImageButton) findViewById(R.id.previewButton);
        previewStop = (ImageButton) findViewById(R.id.stopPreviewPlay);
        
        mProgressRecordPlay = (ProgressBar) findViewById(R.id.progressBar);
        startTime = (TextView) findViewById(R.id.startTime);
		endTime = (TextView) findViewById(R.id.endTime);
        
		// Create the folder that stores the recordings
		String audioFolderPath = String.format("%s/pending_shouts/", Environment.getExternalStorageDirectory().getAbsolutePath());
		
		folder = new File(audioFolderPath);
		// mkdir creates only the last path segment. On failure the code only shows a toast, and
		// later file creation fails in turn.
		if(!folder.exists()){
			boolean folderMade = folder.mkdir();
			if (folderMade == false){
				Utilities.graphicalToast(this, "Failed to create audio folder!  No Shouts can be recorded!", null, null, null);
			}
		}
		
		// Get the temp_shout extra if it exists
		if(getIntent().hasExtra("temp_shout")) {
			tempShout = (TempShout)getIntent().getParcelableExtra("temp_shout");
			
			// Look for existing audio file
			String audioFilePath = String.format("%s%s", audioFolderPath, tempShout.audioFileName);
			
			file = new File(audioFilePath);
			if (!file.exists()){
				Utilities.graphicalToast(this, "Failed to retrieve saved audio file!  New Shout audio must be recorded!", null, null, null);
				try {
					// createTempFile builds a name from the prefix Shout, a generated middle part
					// and the suffix .3gp inside folder.
					file = File.createTempFile("Shout", ".3gp", folder);
				} catch (IOException e) {
					e.printStackTrace();
					Utilities.graphicalToast(this, "Failed to create temporary file!  No Shouts can be recorded!", null, null, null);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				previewPlay.setBackground(getResources().getDrawable(R.drawable.play_button_green));
			} else {
				previewPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_button_green));
			}
		} else {
			// tempShout.audioFileName is filled in later by resetRecorder. That method always runs
			// before the first recording, because recorder starts out null.
			tempShout = new TempShout();
			
			// Create new audio file
			try {
				file = File.createTempFile("Shout", ".3gp", folder);
			} catch (IOException e) {
				e.printStackTrace();
				Utilities.graphicalToast(this, "Failed to create temporary file!  No Shouts can be recorded!", null, null, null);
			}
		}

		// Vibrator used for button feedback
		feedBack = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// Display the maximum record length as the end time.
		endTime.setText(ProgressAsyncTask.formatTime(mMaxDuration));
		
		// Set the shout references
		if (getIntent().getStringExtra("targetIdentifier") != null) {
			targetIdentifier = getIntent().getStringExtra("targetIdentifier");
			setTitle("Record a Direct Shout");
		} 
		
		if (getIntent().getStringExtra("replyIdentifier") != null) {
			replyIdentifier = getIntent().getStringExtra("replyIdentifier");
			setTitle("Record a Shout-Back");
		}
		
		recordStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disable the button for just a small bit of time
				recordStart.setEnabled(false);
				
				// Short bit of vibration to signify record button is pressed.
				feedBack.vibrate(50);
				
				// Swap the recorder playback buttons.
				recordStart.setVisibility(View.INVISIBLE);
				// Visibility is swapped before the call because shoutRecordAndStopButtonClicked
				// reads a hidden recordStart as a request to start recording.
				recordStop.setVisibility(View.VISIBLE);
				
				// Call the shout record function
				shoutRecordAndStopButtonClicked(v);
				
				// Re-enable - to save problems with the recorder stop function being run 2X
				recordStop.setEnabled(true);
			}
		});

		// Ensure the empty text field is invisible so that the user can see the entire View
		findViewById(R.id.textViewLayout).setVisibility(View.GONE);
		
		// Showing recordStart again before the call makes the shared handler take its stop branch,
		// which is stopRecorder.
		recordStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disable for just a small bit of time so the recorder stop function isn't run 2X
				recordStop.setEnabled(false);
				
				feedBack.vibrate(50);
				
				recordStop.setVisibility(View.INVISIBLE);
				recordStart.setVisibility(View.VISIBLE);
				shoutRecordAndStopButtonClicked(v);
				
				recordStart.setEnabled(true);
			}
		});

		previewPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preview is allowed only while recordStop is hidden, meaning no recording is
				// running. If the file is missing, the click does nothing.
				if (recordStop.getVisibility() == View.INVISIBLE) {
					if(file.exists()) {
						previewPlay.setEnabled(false);
						feedBack.vibrate(50);

						previewPlay.setVisibility(View.INVISIBLE);
						// A hidden previewPlay tells both previewShoutPlayAndStopButtonClicked and
						// onPrepared to start playback rather than pause.
						previewStop.setVisibility(View.VISIBLE);
						previewShoutPlayAndStopButtonClicked(v);
						
						previewStop.setEnabled(true);
					}
				} else {
					Toast.makeText(RecordShoutActivity.this, "Recording in progress!", Toast.LENGTH_LONG).show();
				}
			}
		});

		previewStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewStop.setEnabled(false);
				feedBack.vibrate(50);
				
				// Showing previewPlay again before the call makes the shared handler pause the
				// player and the progress task.
				previewPlay.setVisibility(View.VISIBLE);
				previewStop.setVisibility(View.INVISIBLE);
				previewShoutPlayAndStopButtonClicked(v);
				
				previewPlay.setEnabled(true);
			}
		});
		
		// MediaPlayer Listeners
		mediaPlayer.setOnErrorListener(playerErrorListener = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayerState = PLAYER_ERROR_STATE;
				enableRecorderButtons();
				Utilities.graphicalToast(RecordShoutActivity.this, String.format("There was an Error playing this Shout! What: %s", what), null, null, null);
				// Returning false makes MediaPlayer also call the completion listener, which
				// restores the preview buttons.
				return false;
			}});
		
		mediaPlayer.setOnPreparedListener(playerPreparedListener = new MediaPlayer.OnPreparedListener() 
		{
		   @Override
		   public void onPrepared(MediaPlayer mediaPlayer) 
		   {						
			   mediaPlayerState = PLAYER_PREPARED_STATE;
			   mediaPlayerTries = 0;
			   
			   int tempLength = mediaPlayer.getDuration();
			   // getDuration can return -1 when the length is unknown. Any value under 500 ms
			   // becomes 30000 so the progress task still has a usable length.
			   if (tempLength < 500) {
				   tempLength = 30000;
			   }
			   
			   // A visible previewStop means play was requested. A new progress task starts,
			   // playback starts, and the task is aligned to the player's current position.
			   // Otherwise the player and the task are paused.
			   if (previewStop.getVisibility() == View.VISIBLE) {
				   mProgressUpdater = null;
				   mProgressUpdaterCommands = getNewProgressAsyncTaskCommands();
				   mProgressUpdater = new ProgressAsyncTask(mProgressUpdaterCommands);
				   mProgressUpdater.execute((long) tempLength);
				   mProgressRecordPlay.setProgress(0);
				   mediaPlayer.start();
				   mProgressUpdater.resume(mediaPlayer.getCurrentPosition());
				   disableRecorderButtons();
			   } else {
				   mediaPlayer.pause();
				   mProgressUpdater.pause();
				   enableRecorderButtons();
			   }
			}
		});
		
		mediaPlayer.setOnCompletionListener(playerCompletionListener = new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayerState = PLAYER_COMPLETED_STATE;
				mediaPlayerTries = 0;
				mProgressRecordPlay.setProgress(0);

				previewPlay.setVisibility(View.VISIBLE);
				previewStop.setVisibility(View.INVISIBLE);
				
				enablePlayerButtons();
				enableRecorderButtons();
			}
			
		});
		
		// On a recorder failure the state is marked as an error and the message is saved, then
		// resetRecorder rebuilds the recorder. That also deletes the current file and creates a
		// new one, and the record button returns to its start form.
		recorderErrorListener = new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				
				// Get the error message and log it
				String errMessage = String.format("Media Recorder Error!  What: %s,  Extra: %s", what, extra );
				
				mediaRecorderState = RECORDER_ERROR_STATE;
				
				DefaultExceptionHandler.saveErrorMessage("Media Recorder On Error Handler", errMessage);
				
				enableRecorderButtons();
				enablePlayerButtons();
				
				Utilities.graphicalToast(RecordShoutActivity.this, "There was an error recording this Shout!", null, null, null);
				Utilities.debug("e", "ShoutOmatic Recorder", String.format("Stop failed in error listener! Error State: %s, Extra: %s", what, extra));
				
				resetRecorder();
				
				recordStart.setVisibility(View.VISIBLE);
				recordStop.setVisibility(View.INVISIBLE);
			}
		};
		
		recorderInfoListener = new MediaRecorder.OnInfoListener() {
			
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				
				// Only the two max-reached cases act: they end the recording through stopRecorder,
				// just as pressing stop would. Every other value is only logged.
				switch(what){
				case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener Unknown Error! What: %s, Extra: %s", what, extra));
					break;
				case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener Media Server Died Error! What: %s, Extra: %s", what, extra));
					break;
				// This fires when the limit set with setMaxDuration in resetRecorder runs out,
				// which is how a recording ends at the account's maximum length.
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: 
					stopRecorder();
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener Recorder Stopped Max Duration Reached."));
					break;
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
					stopRecorder();
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener Recorder Stopped Max File Size Reached."));
					break;
				case 1000:
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener 1000 fired! Recorder Stop Event.  What: %s, Extra: %s", what, extra));
					break;
				default:
					Utilities.debug("e", "ShoutOmatic Recorder", String.format("Info listener fired! What: %s, Extra: %s", what, extra));
					break;
				}
			}};
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	enablePlayerButtons();
    	enableRecorderButtons();
    	
    	// The play button turns green only when a non-empty clip exists. An untouched temp file
    	// has length 0 and keeps the default look.
    	if(this.file != null && this.file.exists() && this.file.length() != 0) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				previewPlay.setBackground(getResources().getDrawable(R.drawable.play_button_green));
			} else {
				previewPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_button_green));
			}
    	}
    }
    
    @Override
    public void onPause() {
    	// Releases the recorder and player and marks both states as errors, so the next record or
    	// preview goes through the rebuild and recovery paths.
    	closeRecorderPlayer();
        super.onPause();
    }

    @Override
	public void onDestroy() {
    	
    	closeRecorderPlayer();
		
		super.onDestroy();
	}
    
    public void disableRecorderButtons(){
    	recordStart.setEnabled(false);
    	recordStop.setEnabled(false);
    }
    
    public void enableRecorderButtons(){
    	recordStart.setEnabled(true);
    	recordStop.setEnabled(true);
    }
    
    public void disablePlayerButtons(){
    	previewPlay.setEnabled(false);
    	previewStop.setEnabled(false);
    }
    
    public void enablePlayerButtons(){
    	previewPlay.setEnabled(true);
    	previewStop.setEnabled(true);
    }
    
    /**
     * Handles both play and pause for preview. First it recovers from an error or completed state,
     * then it sets the data source and prepares, then it starts or pauses depending on whether
     * previewPlay is hidden.
     */
    public void previewShoutPlayAndStopButtonClicked(View v) {
    	
    	if(mediaPlayerState == PLAYER_ERROR_STATE){
    		// Check to see if we have tried more than 5 times, if so then alert the user and return;
    		if(mediaPlayerTries >= 5){
    			Utilities.graphicalToast(this, String.format("Problem previewing shout!  Tries exceeded!"), null, null, null);
    			return;
    		}
    		// Reset if in an error state and try again; the recorder is null until a first recording
    		if (recorder != null) {
    			try{
					recorder.stop();
				} catch (IllegalStateException stop_err) {}
    		}
			
			// If reset is refused, the player is replaced by a new instance rather than left in a
			// state it cannot leave.
			try {
				mediaPlayer.reset();
			} catch (IllegalStateException stop_err) {
				mediaPlayer = null;
				System.gc();
				mediaPlayer = new MediaPlayer();
				// The new player needs the listeners that the released one had.
				mediaPlayer.setOnErrorListener(playerErrorListener);
				mediaPlayer.setOnPreparedListener(playerPreparedListener);
				mediaPlayer.setOnCompletionListener(playerCompletionListener);
			} 
			
    		mediaPlayerState = PLAYER_RESET_STATE;
    		mediaPlayerTries++;
    	}
    	
    	// A completed player must be reset before setDataSource can be called again. Completing
    	// playback also clears the retry count.
    	if(mediaPlayerState == PLAYER_COMPLETED_STATE){
    		mediaPlayer.reset();
    		mediaPlayerState = PLAYER_RESET_STATE;
    		mediaPlayerTries = 0;
    	}
		if(this.file.exists()) {
			if (mediaPlayerState < PLAYER_PREPARED_STATE){
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (mProgressUpdater != null) {
					mProgressRecordPlay.setProgress(0);
				}
				try {
					mediaPlayer.setDataSource(file.getAbsolutePath());
				} catch (Exception err) {
					Utilities.graphicalToast(this, String.format("Problem setting shout data! Error: %s", err.getMessage()), null, null, null);
				}
			}
			try {
				// prepare runs on every call. In a state that does not accept it, such as prepared
				// or paused, it throws IllegalStateException, and the exception is ignored here.
				mediaPlayer.prepare();
			} catch (Exception err) {}
			
			if (mediaPlayerState == PLAYER_PREPARED_STATE || mediaPlayerState == PLAYER_PAUSED_STATE){
				if (previewPlay.getVisibility() == View.INVISIBLE) {
					// The progress task resumes from the player's position in milliseconds, so a
					// paused preview continues where it stopped.
					mProgressUpdater.resume(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					if (mediaPlayerState != PLAYER_PREPARED_STATE){
						mediaPlayerState = PLAYER_PREPARED_STATE;
					}
					disableRecorderButtons();
				} else {
					// Pausing also re-enables the record buttons, which stay disabled while
					// playback runs.
					mediaPlayerState = PLAYER_PAUSED_STATE;
					mediaPlayer.pause();
					mProgressUpdater.pause();
					enableRecorderButtons();
				}
			}
		
		} else {
			Utilities.graphicalToast(this, String.format("No Shout to play yet!"), null, null, null);
		}
    }
    
    /**
     * Synchronized on the activity because the error listener and the click handlers both call it.
     * Each call discards the previous clip, so the existing file never survives a reset.
     */
    public synchronized void resetRecorder() {
		// Stop and release recorder
		if(recorder != null) {
			try{
				recorder.stop();
			} catch (IllegalStateException stop_err) {}
			
			recorder.release();
			System.gc();
			recorder = null;
		}
		
		// Re-create new recorder
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(recorderErrorListener);
		recorder.setOnInfoListener(recorderInfoListener);
		
		//Delete file and set for garbage collection
		if(file != null && file.exists()){
			file.delete();
			file = null;
		}
			
		// Create new audio file
		try{
			file = File.createTempFile("Shout", ".3gp", folder);
			// Keeps tempShout pointing at the current file, which SaveShoutActivity receives on
			// Next.
			tempShout.audioFileName = file.getName();
		} catch (IOException e){
			e.printStackTrace();
			Utilities.graphicalToast(this, "Failed to create temporary file!  No Shouts can be recorded!", null, null, null);
		} catch (Exception file_err){
			file_err.printStackTrace();
			Utilities.graphicalToast(this, String.format("Failed to create temporary file!  No Shouts can be recorded! Error %s", file_err.getMessage()), null, null, null);
		}
		// Without a file the recorder cannot be prepared; the start then reports it.
		if (file == null) {
			mediaRecorderState = RECORDER_ERROR_STATE;
			return;
		}
		
		// MediaRecorder requires this order: source, then output format, then encoder and output
		// file, and all of them before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Gingerbread MR1 and later get the AMR wideband encoder. Older releases use the
			// platform default.
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		} else {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}
			
		recorder.setOutputFile(file.getAbsolutePath());
		// The recorder stops itself at the account's maximum record length, given in seconds.
		recorder.setMaxDuration((int) mMaxDuration * 1000);
		  
		try {
		    recorder.prepare();
		    // Only a successful prepare reaches this state, and only this state lets
		    // shoutRecordAndStopButtonClicked start recording.
		    mediaRecorderState = RECORDER_PREPARED_STATE;
		} catch (IOException io_exc) {
		    io_exc.printStackTrace();
		    mediaRecorderState = RECORDER_ERROR_STATE;
		    Utilities.graphicalToast(this, String.format("Recorder was not reset because of an IO error! Error: %s", io_exc.getMessage()), null, null, null);
		    DefaultExceptionHandler.saveError("RecordShoutActivity", Thread.currentThread(), io_exc);
		} catch (IllegalStateException is_exc) {
		    is_exc.printStackTrace();
		    mediaRecorderState = RECORDER_ERROR_STATE;
		    Utilities.graphicalToast(this, String.format("Recorder was not reset because of an Illegal State error! Error: %s", is_exc.getMessage()), null, null, null);
		    DefaultExceptionHandler.saveError("RecordShoutActivity", Thread.currentThread(), is_exc);
		} catch (Exception e) {
		    e.printStackTrace();
		    mediaRecorderState = RECORDER_ERROR_STATE;
		    Utilities.graphicalToast(this, String.format("Recorder was not reset because of a general error! Error: %s", e.getMessage()), null, null, null);
		    DefaultExceptionHandler.saveError("RecordShoutActivity", Thread.currentThread(), e);
		}
    }
    
    public void shoutRecordAndStopButtonClicked(View v) {
    	// First check to make sure recorder is prepared or has completed - if it is not then reset the recorder
    	if (recorder == null || (mediaRecorderState != RECORDER_PREPARED_STATE && mediaRecorderState != RECORDER_COMPLETED_STATE )) {
    		resetRecorder();
    	}
    	
    	// Second, if the record button is hidden and the recorder isn't prepared or the player is paused,
    	//  reset the recorder to be on the safe side.
    	if (recordStart.getVisibility() == View.INVISIBLE && (mediaRecorderState != RECORDER_PREPARED_STATE || mediaPlayerState == PLAYER_PAUSED_STATE)) {
    		resetRecorder();
    	}
		
    	// Third check to see if the player has been paused - if it has then stop the player and reset buttons for preview
        if (mediaPlayerState == PLAYER_PAUSED_STATE) {
        	mediaPlayerState = PLAYER_RESET_STATE;
			mediaPlayer.reset();
			mediaPlayerTries = 0;
			previewPlay.setVisibility(View.VISIBLE);//Toggles the play and stop button
			previewStop.setVisibility(View.INVISIBLE);
			mProgressRecordPlay.setProgress(0);
			// Cancels the paused preview's progress task so the recording can start its own.
			mProgressUpdater.cancel(true);
			mProgressUpdater = null;
    	}
		
		// Fourth, if the record button is hidden and the recorder has been prepared, start recording
		if (recordStart.getVisibility() == View.INVISIBLE && mediaRecorderState == RECORDER_PREPARED_STATE) {
		
			try{
				// Blocks the calling thread, the UI thread when reached from a click, for 250 ms
				// before the recorder starts.
				Thread.sleep(250);
			}catch(InterruptedException e){}
			
			// Make sure there isn't an error starting the recorder
			try{
				recorder.start();
			} catch (Exception rec_err) {
				mediaRecorderState = RECORDER_ERROR_STATE;
				// A failed start rebuilds the recorder and shows the standby image again. The
				// record buttons stay in their swapped form.
				resetRecorder();
				wallPaperStandBy.setVisibility(View.VISIBLE);
				wallPaperRecording.setVisibility(View.INVISIBLE);
				return;
			}
			
			// Show the on-the-air image as recorder is in a started state
			wallPaperStandBy.setVisibility(View.INVISIBLE);
			wallPaperRecording.setVisibility(View.VISIBLE);
			mProgressRecordPlay.setProgress(0);
			// Waits for any earlier task to finish, then drives the bar across mMaxDuration
			// seconds.
			updateProgressBar(mMaxDuration);
		} else if(mediaRecorderState != RECORDER_PREPARED_STATE) { //This will happen if we've gotten this far and the recorder still isn't prepared
			Utilities.graphicalToast(this, String.format("Recorder Start Error! Recorder not prepared."), null, null, null);
		} else {
			stopRecorder();
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.publish_next, menu);
		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean retVal = false;
    	int optionID = item.getItemId();
		
		if (optionID == R.id.shout_next){
			
			// Next needs a non-empty clip unless Constants.LOCAL_DEV is set. The empty temp file
			// made in onCreate does not qualify.
			if ((file != null && file.exists() && file.length() != 0) || Constants.LOCAL_DEV) {
				item.setEnabled(false);
				
	    		feedBack.vibrate(50);
	    		
				// Create temporary shout object with new audio filename to send to next activity
				tempShout.targetIdentifier = targetIdentifier;
				tempShout.replyIdentifier = replyIdentifier;
				
				Intent intent = new Intent(RecordShoutActivity.this, SaveShoutActivity.class);
				
				intent.putExtra("temp_shout", tempShout);
	        	
				// Add this file to the media library
	        	addRecordingToMediaLibrary();
	        	Utilities.shutdownMediaPlayer(mediaPlayer);
	        	closeRecorderPlayer();
	        	startActivity(intent);
	        	// Re-enable the next button for when they come back to this activity
	        	item.setEnabled(true);
	        	retVal = true;
			} else {
				Utilities.graphicalToast(this.getClassActivity(), "Please record a Shout first!", null, null, null);
			}
			
		} else if (optionID == Constants.ANDROID_HOME){
			//When the ActionBar icon is pressed, go to previous activity - the Home screen
			closeRecorderPlayer();
			finish();
			retVal = true;
		}
		
		return retVal;
    }
    
    /**
     * Returns true only when stop succeeds. The finally block always restores the standby image,
     * the record button and the green play button, and clears the progress task.
     */
    public Boolean stopRecorder(){
    	
    	Boolean returnVal = false;
    	
    	try {
			
			//Recorder stop happens here - either completed or error for this try/catch block
			recorder.stop();
			mediaRecorderState = RECORDER_COMPLETED_STATE;
			returnVal = true;
			
		} catch (IllegalStateException state_err) {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
			// example when stop comes right after start. IllegalStateException is caught first
			// because it is a subclass.
			Utilities.graphicalToast(this, String.format("Recorder Stop Error! Error: %s", state_err.getMessage()), null, null, null);
			mediaRecorderState = RECORDER_ERROR_STATE;
			
		} catch (RuntimeException run_err){
			Utilities.graphicalToast(this, String.format("Recorder Stop Error! Error: %s", run_err.getMessage()), null, null, null);
			mediaRecorderState = RECORDER_ERROR_STATE;
			
		} catch (Exception rec_err){
			Utilities.graphicalToast(this, String.format("Recorder Stop Error! Error: %s", rec_err.getMessage()), null, null, null);
			mediaRecorderState = RECORDER_ERROR_STATE;
			
		} finally {
			// This code will always run whether there was an exception or we stopped successfully
				
			if (returnVal == false) {
				// A failed stop rebuilds the recorder, and resetRecorder deletes the clip in the
				// process.
				resetRecorder();
			}
			
			mProgressRecordPlay.setProgress(0);
			// A pause has already cancelled and dropped the progress task.
			if (mProgressUpdater != null) {
				mProgressUpdater.cancel(true);
			}
			mProgressUpdater = null;
			
			wallPaperStandBy.setVisibility(View.VISIBLE);
			wallPaperRecording.setVisibility(View.INVISIBLE);
			recordStart.setVisibility(View.VISIBLE);
			recordStop.setVisibility(View.INVISIBLE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				previewPlay.setBackground(getResources().getDrawable(R.drawable.play_button_green));
			} else {
				previewPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_button_green));
			}
		}
    	
		return returnVal;
    }
    
	/**
	 * Marking both states as errors makes the next record click go through resetRecorder, and
	 * sends the next preview click down the error-recovery path.
	 */
	public void closeRecorderPlayer(){
		if (recorder != null) {
			recorder.release();
		}
		mediaRecorderState = RECORDER_ERROR_STATE;
		Utilities.shutdownMediaPlayer(mediaPlayer);
		mediaPlayerState = PLAYER_ERROR_STATE;
		
        if (mProgressRecordPlay != null) {
			mProgressRecordPlay.setProgress(0);
		}
        if (mProgressUpdater != null){
        	mProgressUpdater.cancel(true);
        	mProgressUpdater = null;
        }
	}
	
	protected void addRecordingToMediaLibrary()
	{
		// The values hold the title, date added, MIME type and file path. DATE_ADDED is in
		// seconds, so 1234567 ms is stored as 1234.
		ContentValues values = new ContentValues(4);
		long current = System.currentTimeMillis();
		values.put(MediaStore.Audio.Media.TITLE, file.getName());
		values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		ContentResolver contentResolver = getContentResolver();
		Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri newUri = Utilities.insertIntoMediaLibrary(contentResolver, base, values);
		// Asks the media scanner to scan the URI returned by the insert.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		
		if (Constants.LOCAL_DEV) {
			Utilities.graphicalToast(this, "Added File " + newUri, null, null, null);
		}
	}
	
	@Override
	public void onBackPressed(){
		// Release the recorder and player before leaving
		closeRecorderPlayer();
		finish();
	}
}
