/*
 * Abstract base that scan screens implement, exposing a handler, the viewfinder view,
 * decode-result handling and viewfinder redrawing to the scanning code.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.galsabex.ski.twodimcode.view.ViewfinderView;

public abstract class TwodimcodeActivity extends Activity {
    public abstract Handler getHandler();
    public abstract ViewfinderView getViewfinderView();
    public abstract void handleDecode(Result result, Bitmap barcode);
    public abstract void drawViewfinder();
}
