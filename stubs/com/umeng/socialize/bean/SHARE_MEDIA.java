// Stand-in for the Umeng share SDK's SHARE_MEDIA: the platforms ShareDialog offers.
package com.umeng.socialize.bean;

/**
 * 分享平台
 */
public enum SHARE_MEDIA {
    WEIXIN_CIRCLE, WEIXIN, SINA, QQ, QZONE
}
