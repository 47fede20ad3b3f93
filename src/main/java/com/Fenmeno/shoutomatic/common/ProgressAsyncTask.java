/*
 * Counts elapsed time toward a total given in milliseconds on a background thread and reports it
 * through ProgressAsyncTaskCommands. doInBackground polls every 250 ms while canUpdateProgress
 * allows, publishing the total and elapsed milliseconds. onProgressUpdate turns those into a
 * percentage plus elapsed and remaining m:ss strings. pause makes the loop wait on this task's
 * monitor, and resume rebases mStartTime to the given position before notifying. Completion and
 * cancellation both report elapsed whole seconds through onCompleted.
 */
package com.Fenmeno.shoutomatic.common;

import android.os.AsyncTask;

import com.Fenmeno.shoutomatic.util.Utilities;

import java.util.Calendar;

public final class ProgressAsyncTask extends AsyncTask<Long, Integer, Integer> {

	private ProgressAsyncTaskCommands mCommands;
	
	private boolean mIsPaused = false;
	
	private long mStartTime;

	public ProgressAsyncTask(ProgressAsyncTaskCommands commands) {
		mCommands = commands;
	}

	@Override
	protected Integer doInBackground(Long... params) {
		mStartTime = Calendar.getInstance().getTimeInMillis();
		int difference = 0;

		try {
			while (mCommands.canUpdateProgress()) {
				// Elapsed time since mStartTime, which resume may move back. The loop ends on the
				// first tick at or past the total, after one final publish with that reading.
				difference = (int) (Calendar.getInstance().getTimeInMillis() - mStartTime);
				if (difference >= params[0]) {
					publishProgress(params[0].intValue(), difference);
					break;
				} else {
					publishProgress(params[0].intValue(), difference);
				}
				Thread.sleep(250);
				
				if(isCancelled())
					break;
				
				if(mIsPaused) {
					synchronized(this) {
						// A resume that came before this wait has already cleared the flag.
						while (mIsPaused) {
							wait();
						}
					}
					mIsPaused = false;
				}
				
			}
		} catch (InterruptedException e) {

		}
		Utilities.debug("e", "AsyncTask", "Break!");
		return difference;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			// Example: a total of 10000 and an elapsed time of 2500 give 25, "0:02" and "0:07",
			// because seconds are truncated by integer division.
			mCommands.updateProgress(values[1] * 100 / values[0],
					ProgressAsyncTask.formatTime(values[1] / 1000),
					ProgressAsyncTask.formatTime((values[0] - values[1]) / 1000));
		} catch (ArithmeticException e) {
			// Reached when the total is 0, where the percentage division throws.
			mCommands.updateProgress(values[1] * 100 / 1,
					ProgressAsyncTask.formatTime(values[1] / 1000),
					ProgressAsyncTask.formatTime((values[0] - values[1]) / 1000));
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		mCommands.onCompleted(result / 1000);
		Utilities.debug("e", "AsyncTask", "Post Execute!");
		super.onPostExecute(result);
	}

	/**
	 * Takes whole seconds: 125 gives "2:05", with minutes unpadded and seconds padded to two
	 * digits.
	 */
	public static String formatTime(long t) {
		int minutes = (int) t / 60;
		int seconds = (int) t % 60;
		return (String.format("%01d:%02d", minutes, seconds));
	}
	
	public void pause() {
		mIsPaused = true;
	}
	
	public void resume(int currentPosition) {
		if(mIsPaused) {
			// Example: a position of 30000 makes the next elapsed reading in the loop 30000 ms.
			mStartTime = Calendar.getInstance().getTimeInMillis() - currentPosition;
			synchronized (this) {
				mIsPaused = false;
				notify();
			}
		}
	}
	
	@Override
	protected void onCancelled(Integer result) {
		if(mCommands != null) {
			// The result is null when the task is cancelled before it starts.
			mCommands.onCompleted(result == null ? 0 : result/1000);
		}
		Utilities.debug("e", "AsyncTask", "Cancelled!");
		super.onCancelled(result);
	}
	
}
