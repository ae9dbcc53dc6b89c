/*
 * Subclasses the share library's callback activity unchanged, adding no fields or overrides.
 */
package com.galsabex.ski;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
