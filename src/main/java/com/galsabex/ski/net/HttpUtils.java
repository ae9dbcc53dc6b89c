package com.galsabex.ski.net;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求工具类
 */
public class HttpUtils {


    /**
     * get 请求
     *
     * @param params  请求参数
     * @param handler 请求结果返回器
     */
    public static void get(RequestParams params, HttpCallback handler) {
        // Every GET gets an 8000 ms connect timeout, replacing any timeout the caller already set
        // on params.
        params.setConnectTimeout(8000);
        x.http().get(params, handler);
    }

    /**
     * post方法
     *
     * @param params  请求参数数组
     * @param handler 请求返回回调
     */
    public static void post(final RequestParams params, final HttpCallback handler) {
        // Same 8000 ms connect timeout as get, applied before sending.
        params.setConnectTimeout(8000);
        x.http().post(params, handler);
    }

}
