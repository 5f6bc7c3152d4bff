/*
 * Writes debug messages to the Android log under one shared tag.
 */
package jb.Aska;

import android.util.Log;

/**
 * Helpers shared by the Aska classes.
 */
public class Global {
	private static final String TAG = "Aska";

	public static void Printf(String message){
		Log.d(TAG, message);
	}
}
