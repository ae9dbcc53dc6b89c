/*
 * Three distinct integer request codes, 1 to 3, so a result handler can tell the requests apart.
 */
package com.galsabex.ski.constant;

public class RequestCode {
    public final static int REQUEST_CAMERA = 1;
    public final static int REQUEST_ALBUM = 2;
    public final static int REQUEST_SCAN = 3;
}
