/*
 * Builds and sends account requests. Each method turns a path under /account into a full address
 * through the inherited getAbsoluteUrl. It packs its arguments into an xUtils RequestParams under
 * fixed field names, then hands it to HttpUtils.post with the caller's callback. No method reads a
 * response or keeps state of its own, so results reach the caller only through that callback. The
 * address prefix is whatever BaseApi holds at the moment of each call.
 */
package com.galsabex.ski.api;

import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpUtils;

import java.io.File;

import org.xutils.http.RequestParams;

/**
 * Has no instance fields, so one instance can serve every caller; switching the static address in
 * BaseApi redirects every later call made here.
 */
public class AccountApi extends BaseApi
{
    public void register(String username, String password
            , String captcha, String nickname, File headImg, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/register");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        params.addBodyParameter("captcha", captcha);
        params.addBodyParameter("nickname", nickname);
        // Multipart encoding lets the File go up as a file part next to the text fields;
        // updateAccountInfo uses the same pattern.
        params.setMultipart(true);
        params.addBodyParameter("headImg", headImg);
        HttpUtils.post(params, callback);
    }

    public void login(String username, String password, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/login");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        HttpUtils.post(params, callback);
    }

    public void modifyPassword(String username, String oldPassword,
                           String newPassword, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/modifyPassword");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("username", username);
        params.addBodyParameter("oldPassword", oldPassword);
        params.addBodyParameter("newPassword", newPassword);
        HttpUtils.post(params, callback);
    }

    public void resetPassword(String username, String captcha, 
                              String newPassword, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/resetPassword");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("username", username);
        params.addBodyParameter("captcha", captcha);
        params.addBodyParameter("newPassword", newPassword);
        HttpUtils.post(params, callback);
    }

    /**
     * The image comes first here, unlike register, and the name is sent under the field nickName
     * with a capital N, whereas register sends nickname.
     */
    public void updateAccountInfo(File headImg, String nickName, String accountId, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/updateAccountInfo");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("nickName", nickName);
        params.addBodyParameter("accountId", accountId);
        params.setMultipart(true);
        params.addBodyParameter("headImg", headImg);
        HttpUtils.post(params, callback);
    }

    /**
     * accountId arrives as a long and is turned into text with + "" before it becomes a body
     * field, so 42 is sent as "42"; changeSkiDataCanVisible instead passes the raw long.
     */
    public void changeMobile(long accountId, String mobile, String captcha, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/changeMobile");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("accountId", accountId + "");
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("captcha", captcha);
        HttpUtils.post(params, callback);
    }

    /**
     * Passes the long and the boolean to addParameter unconverted, unlike the String body fields
     * used by the other methods in this class.
     */
    public void changeSkiDataCanVisible(long accountId, boolean visible, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/account/changeSkiDataCanVisible");
        RequestParams params = new RequestParams(url);
        params.addParameter("accountId", accountId);
        params.addParameter("visible", visible);
        HttpUtils.post(params, callback);
    }

}
