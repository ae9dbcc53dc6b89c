// Stand-in for the Umeng share SDK's UMShareAPI: the activity results the share screens send back.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * 分享API, one per process
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android's share chooser sends no result back, so there is nothing to hand on here.
    }
}
