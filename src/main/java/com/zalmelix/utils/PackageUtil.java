/*
 * Looks up resources by name in the package of the activity stored by init, which must run before
 * any lookup.
 */
package com.zalmelix.utils;

import android.app.Activity;

public class PackageUtil
{
	private static Activity _activity;
	public static void init(Activity activity)
	{
		_activity = activity;
	}

	public static String getResourceString(String key)
	{
		return _activity.getResources().getString(getResourceId(key, "string"));
	}
	
	public static int getResourceId(String key, String type)
	{
		return _activity.getResources().getIdentifier(key, type, _activity.getPackageName());
	}
}
