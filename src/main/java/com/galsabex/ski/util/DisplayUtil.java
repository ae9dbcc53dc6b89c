package com.galsabex.ski.util;

import android.content.Context;

/**
 * 尺寸转换
 */
public class DisplayUtil {
	/**
	 * dp to px for the screen density, rounded: 90 dp at density 2 gives 180 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
