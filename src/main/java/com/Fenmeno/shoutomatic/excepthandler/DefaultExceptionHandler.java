/*
 * Records uncaught exceptions and then passes them to the previously installed handler. saveError
 * logs a single-line summary of the throwable at error level. The summary holds the throwable, its
 * stack frames, its direct cause with that cause's frames, and its message. saveError also writes
 * the device model plus the full printStackTrace text to a file with a random numeric suffix under
 * the error log directory. saveErrorMessage writes a plain message, with the module appended when
 * given, to a file of the same naming pattern. Write failures are printed and swallowed, so the
 * wrapped handler is still called afterwards.
 */
package com.Fenmeno.shoutomatic.excepthandler;

import android.util.Log;

import com.Fenmeno.shoutomatic.Constants;
import com.Fenmeno.shoutomatic.util.Utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "UNHANDLED_EXCEPTION";
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;


	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler)
	{
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Saving runs first, so the report is written before the wrapped handler gets control of
		// the exception.
		saveError(TAG, t, e);
		defaultExceptionHandler.uncaughtException(t, e);
	}

	public static void saveError(String module, Thread t, Throwable e) {
		
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		StackTraceElement[] arr = e.getStackTrace();
		// The pieces are appended with no line breaks between them. Only the file written below
		// holds the multi-line trace from printStackTrace.
		StringBuffer report = new StringBuffer(e.toString());

		String lineSeparator = "-------------------------------";
		report.append("--------- Stack trace ---------");
		for (int i=0; i<arr.length; i++) {
		    report.append("    ");
			report.append(arr[i].toString());
		}

		report.append(lineSeparator);

		report.append("--------- Cause ---------");
		// Only the immediate cause is added here; deeper causes appear only in the printStackTrace
		// text.
		Throwable cause = e.getCause();
		if(cause != null)
		{
		    report.append(cause.toString());
		    arr = cause.getStackTrace();
			for (int i=0; i<arr.length; i++) {
			    report.append("    ");
				report.append(arr[i].toString());
			}
		}

		String message = e.getMessage();
		if(message != null) {

			report.append(lineSeparator);
			report.append(message);
		}

		Log.e("Report ::",report.toString());

		try {

			Random generator = new Random();
		    // Suffixes range from 0 to 99998, and FileWriter replaces any existing file with the
		    // same name.
		    int random = generator.nextInt(99999);
		    String filename = "SoMError-1.18-"+Integer.toString(random);

			Utilities.debug("d", module, "Writing unhandled exception to: " + Constants.ERROR_LOG_PATH + "/" + filename + ".stacktrace");
			new File(Constants.ERROR_LOG_PATH).mkdirs();
			BufferedWriter bos = new BufferedWriter(new FileWriter(Constants.ERROR_LOG_PATH + "/" +filename+".stacktrace"));			

			bos.write(Constants.PHONE_MODEL + "\n");
			bos.write(result.toString());			
			bos.flush();
			bos.close();
		} catch (Exception ebos) {
			ebos.printStackTrace();
		}

		Utilities.debug("d", module, result.toString());
	}
	
	public static void saveErrorMessage(String module, String message)
	{
		// A null message writes nothing at all, while a null module only drops the module section.
		if (message != null) {
			StringBuffer report = new StringBuffer(message);
			if(module != null) {
				report.append("--------- Module ---------");
				report.append(module);
			}
			
			try {
	
				Random generator = new Random();
			    int random = generator.nextInt(99999);
			    String filename = "SoMError-1.18-"+Integer.toString(random);
	
				Utilities.debug("d", module, "Writing error message to: " + Constants.ERROR_LOG_PATH + "/" + filename + ".stacktrace");
				new File(Constants.ERROR_LOG_PATH).mkdirs();
				BufferedWriter bos = new BufferedWriter(new FileWriter(Constants.ERROR_LOG_PATH + "/" +filename+".stacktrace"));			
	
				bos.write(Constants.PHONE_MODEL + "\n");
				bos.write(report.toString());			
				bos.flush();
				bos.close();
			} catch (Exception ebos) {
				ebos.printStackTrace();
			}
		}
	}


}
