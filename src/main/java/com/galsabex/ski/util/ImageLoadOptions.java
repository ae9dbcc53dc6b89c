/*
 * Builds xUtils ImageOptions for image loading: every overload crops the image to fill the view
 * and shows the same drawable while loading and on failure. The overloads differ only in how the
 * corners are rounded.
 */
package com.galsabex.ski.util;

import android.widget.ImageView;

import org.xutils.image.ImageOptions;

public class ImageLoadOptions {
	public static ImageOptions getOptions(int res) {
		return new ImageOptions.Builder()
				.setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(res)
				.setFailureDrawableId(res).build();
	}

	/**
	 * cus_res is passed on as the corner radius of the loaded image.
	 */
	public static ImageOptions getOptions(int res, int cus_res) {
		return new ImageOptions.Builder()
				.setRadius(cus_res)
				.setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(res)
				.setFailureDrawableId(res).build();
	}

	/**
	 * cus_res switches circular clipping on or off.
	 */
	public static ImageOptions getOptions(int res, boolean cus_res) {
		return new ImageOptions.Builder()
				.setCircular(cus_res)
				.setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(res)
				.setFailureDrawableId(res).build();
	}
}
