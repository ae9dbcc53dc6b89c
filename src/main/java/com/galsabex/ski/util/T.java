/*
 * Static helpers that create and show a Toast in one call, short or long, from either a string
 * resource id or text; nothing is kept, so each call shows a new toast.
 */
package com.galsabex.ski.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类
 */
public class T {
	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showLong(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
