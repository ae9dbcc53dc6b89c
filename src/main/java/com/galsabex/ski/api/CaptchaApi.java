/*
 * Asks the server about SMS captchas. Three methods differ only in the /captcha path they target
 * and send just the mobile number, while validateCaptcha also sends the captcha to check. All four
 * put their values in the query string rather than the body, yet still send the request through
 * HttpUtils.post with the caller's callback.
 */
package com.galsabex.ski.api;

import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpUtils;

import org.xutils.http.RequestParams;

public class CaptchaApi extends BaseApi
{
    public void requestRegisterSmsCaptcha(String mobile, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/captcha/requestRegisterSmsCaptcha");
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("mobile", mobile);
        HttpUtils.post(params, callback);
    }

    public void requestForGetPasswordSmsCaptcha(String mobile, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/captcha/requestForGetPasswordSmsCaptcha");
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("mobile", mobile);
        HttpUtils.post(params, callback);
    }

    public void requestBindMobileSmsCaptcha(String mobile, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/captcha/requestBindMobileSmsCaptcha");
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("mobile", mobile);
        HttpUtils.post(params, callback);
    }

    /**
     * Checks a captcha on its own, apart from the account requests that also carry one, such as
     * register and resetPassword.
     */
    public void validateCaptcha(String mobile, String captcha, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/captcha/validateCaptcha");
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("mobile", mobile);
        params.addQueryStringParameter("captcha", captcha);
        HttpUtils.post(params, callback);
    }

}
