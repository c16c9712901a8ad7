package com.ralreria.Naff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and cache-storage checks for callers that hold no Context.
 */
public class ConnectivityUtils
{
	/**
	 * True while a network is connected. Without an application or a ConnectivityManager the
	 * answer is true, and the download itself reports any failure.
	 */
	public static boolean isOnline()
	{
		Context context = getApplicationContext();

		if (context != null) {
			ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		}

		return true;
	}

	/**
	 * Cached files can be checked only while the external storage that holds them is mounted.
	 */
	public static boolean isCacheValidationEnabled()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static Context getApplicationContext()
	{
		try {
			return (Context) Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
