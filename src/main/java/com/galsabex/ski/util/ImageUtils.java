/*
 * Decodes, circle-crops and saves bitmaps. getBitmapFromFile downsamples a file through
 * BitmapFactory options. getRoundedBitmap masks a bitmap to its largest centered circle with
 * smoothed edges. savePhotoToSDCard writes JPEG only when checkSDCardAvailable reports external
 * storage mounted.
 */
package com.galsabex.ski.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 一些常用的操作
 * 
 */
public class ImageUtils {
	/**
	 * 根据Bitmap图片将截取的宽度进行减小-缩放
	 * 
	 * @param path
	 *            路径
	 * @param scale
	 *            倍数
	 */
	public static Bitmap getBitmapFromFile(String path, int scale) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// With this flag set, the decode fills only the size fields of options and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The decoder works with powers of two, so for example 3 acts like 2, and 1 or less means
		// full size.
		options.inSampleSize = scale;// 宽度和高度缩小比例,如果为4 则 最终宽度和高度为原始宽 高的1/4
		options.inJustDecodeBounds = false;// 取消内存压缩模式,这样实际加载图片到内存中
		options.inInputShareable = true;
		options.inPurgeable = true;// 设置可反收缩的内存
		// Returns null when the file cannot be decoded or memory runs out, since the
		// OutOfMemoryError is caught here instead of crashing.
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 自定义圆角Ｂｉｔｍａｐ
	 */
	public static Bitmap getRoundedBitmap(Bitmap oldBitmap) {
		float roundPx;
		if (oldBitmap.getWidth() > oldBitmap.getHeight()) {
			roundPx = oldBitmap.getHeight();
		} else {
			roundPx = oldBitmap.getWidth();
		}

		Bitmap output = Bitmap.createBitmap(oldBitmap.getWidth(),
				oldBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(output);

		Paint mPaint = new Paint();
		// Anti-aliasing smooths the circle edge; the circle must be drawn before the SRC_IN
		// bitmap, which keeps source pixels only inside it.
		mPaint.setAntiAlias(true);
		mCanvas.drawCircle(oldBitmap.getWidth() / 2, oldBitmap.getHeight() / 2,
				roundPx / 2, mPaint);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		mCanvas.drawBitmap(oldBitmap, 0, 0, mPaint);
		return output;
	}

	public static void savePhotoToSDCard(Bitmap bitmap, String file_path) {
		// Missing parent folders are created before the file opens; if opening or writing fails,
		// the partial file is deleted.
		if (checkSDCardAvailable()) {
			File dirFile = new File(file_path);
			if (!dirFile.getParentFile().exists()) {
				dirFile.getParentFile().mkdirs();
			}

			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(dirFile);
				if (bitmap != null) {
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream)) {
						outputStream.flush();
					}
				}
			} catch (FileNotFoundException e) {
				dirFile.delete();// 保存失败则删除该文件
				e.printStackTrace();
			} catch (IOException e) {
				dirFile.delete();// 保存失败则删除该文件
				e.printStackTrace();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static boolean checkSDCardAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
}
