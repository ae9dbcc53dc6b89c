/*
 * Builds fixed file paths under the external storage root once, at class load; TAKE_PICTURE_PATH
 * is one fixed file inside IMAGE_PATH.
 */
package com.galsabex.ski.constant;

import android.os.Environment;

public class ImagePath {
    public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String IMAGE_PATH = SD_CARD_PATH + "/ski/image/";

    public static String TAKE_PICTURE_PATH = SD_CARD_PATH + "/ski/image/image.jpg";

    public static String FILE_LOG = SD_CARD_PATH + "/ski/log";
}
