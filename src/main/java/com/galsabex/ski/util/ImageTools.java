/*
 * Loads, rotates, scales, rounds and saves bitmaps. zoomBitmap decodes a photo file and asks
 * readPictureDegree for its EXIF rotation. It then builds one matrix that rotates by that angle
 * and shrinks by the given factor. savePhotoToSDCard writes a bitmap as JPEG only when
 * checkSDCardAvailable reports external storage mounted. getRoundedBitmap and getImageCorner
 * support circular or rounded display, and no state is kept between calls.
 */
package com.galsabex.ski.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 一些常用的操作
 * 
 */
public final class ImageTools {

	/**
	 * 根据图片将截取的宽度进行减小-缩放
	 * 
	 * @param photopath
	 *            路径
	 * @param scale
	 *            倍数
	 * @return null when the file cannot be decoded
	 */
	public static Bitmap zoomBitmap(String photopath, int scale) {
		Bitmap map = BitmapFactory.decodeFile(photopath);
		if (map == null) {
			return null;
		}
		int width = map.getWidth();
		int height = map.getHeight();
		int degree = readPictureDegree(photopath);

		Bitmap bitmap;
		// readPictureDegree yields only 0, 90, 180 or 270, so this branch is the no-rotation case
		// and only scales; e.g. scale 2 turns 4000x3000 into 2000x1500.
		if (degree <= 0) {
			Matrix matrix = new Matrix();
			float scaleWidth = 1f / scale;
			float scaleHeight = 1f / scale;
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(map, 0, 0, width, height, matrix, true);
			// With scale 1 the matrix is the identity and createBitmap hands back map itself.
			if (bitmap != map) {
				map.recycle();
			}
		} else {
			Matrix matrix = new Matrix();
			// Rotation comes before scaling, so with 90 degrees and scale 2 a 4000x3000 photo
			// comes out 1500x2000.
			matrix.postRotate(degree);
			float scaleWidth = 1f / scale;
			float scaleHeight = 1f / scale;
			matrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(map, 0, 0, width, height, matrix, true);
			// A 90, 180 or 270 degree matrix is never the identity, so createBitmap has returned a
			// new bitmap and the decoded source can be freed here.
			map.recycle();
		}
		return bitmap;
	}

	/**
	 * 读取照片的旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return 角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations and a missing tag match no case and give 0, as does a read
			// failure caught below.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static void savePhotoToSDCard(Bitmap photoBitmap, String photoName) {
		// Nothing is written when storage is not mounted; parent folders are created first so the
		// stream can open.
		if (checkSDCardAvailable()) {
			File dirFile = new File(photoName);
			if (!dirFile.getParentFile().exists()) {
				dirFile.getParentFile().mkdirs();
			}
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(dirFile);
				if (photoBitmap != null) {
					// JPEG at quality 100; the flush runs only when compress reports success.
					if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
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

	/**
	 * Half the shorter side of the view's layout size is the radius that gives fully round ends;
	 * e.g. 200x120 gives 60.
	 */
	public static int getImageCorner(ImageView mImageView) {
		ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
		int corner = 0;
		if (layoutParams.width > layoutParams.height) {
			corner = layoutParams.height / 2;
		} else {
			corner = layoutParams.width / 2;
		}
		return corner;
	}

	public static Bitmap getRoundedBitmap(Bitmap oldBitmap) {
		int width = oldBitmap.getWidth();
		int height = oldBitmap.getHeight();
		float roundPx;
		// The circle's diameter is the shorter side, giving the largest centered circle; e.g.
		// 300x200 gives radius 100 at (150, 100), and the output keeps the full 300x200 size with
		// transparent corners.
		if (width > height) {
			roundPx = height;
		} else {
			roundPx = width;
		}

		Bitmap output = Bitmap.createBitmap(oldBitmap.getWidth(),
				oldBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(output);

		Paint mPaint = new Paint();

		mPaint.setAntiAlias(false);
		mCanvas.drawCircle(oldBitmap.getWidth() / 2, oldBitmap.getHeight() / 2,
				roundPx / 2, mPaint);

		// SRC_IN keeps source pixels only where the circle was already drawn, so the circle must
		// be drawn first; with anti-aliasing off, its edge is not smoothed.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		mCanvas.drawBitmap(oldBitmap, 0, 0, mPaint);

		return output;
	}
}
