// Stand-in for the Umeng share SDK's WBShareCallBackActivity: the screen Weibo returns to after a
// share. Android's share intent returns to no such screen, so it has nothing to do.
package com.umeng.socialize.media;

import android.app.Activity;

/**
 * 微博分享回调页
 */
public class WBShareCallBackActivity extends Activity {

}
