/*
 * Intent action strings shared by broadcast senders and receivers; AllSkiDataFragment registers a
 * receiver for ACTION_UPDATE_VISIBLE.
 */
package com.galsabex.ski.constant;

public class BroadcastAction {
    public static String ACTION_UPDATE_VISIBLE = "com.galsabex.ski.update.visible";

    public static String ACTION_UPDATE_SKI_DATA = "com.galsabex.ski.update.ski.data";

    public static String ACTION_LOCATION_FAILD = "com.galsabex.ski.location.faild";
}
