/*
 * Callbacks that ProgressAsyncTask uses to keep polling, show progress and report completion in
 * seconds.
 */
package com.Fenmeno.shoutomatic.common;

public interface ProgressAsyncTaskCommands {

	public abstract void updateProgress(int progress, String minutes, String seconds);

	public abstract boolean canUpdateProgress();

	public abstract void onCompleted(int progress);

}
