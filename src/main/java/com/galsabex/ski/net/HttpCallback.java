/*
 * Adapts the xUtils string callback to three app-level hooks. A successful body is logged and
 * wrapped in a NetMessage, any error is turned into a string resource id, and completion is
 * forwarded to onFinish.
 */
package com.galsabex.ski.net;

import android.util.Log;

import com.galsabex.ski.R;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;

/**
 * 有关网络请求返回的抽象类
 */

public abstract class HttpCallback implements Callback.CommonCallback<String> {
    @Override
    public void onSuccess(String result) {
        Log.e("TAG","result = "+result);
        onSuccess(new NetMessage(result));
    }


    @Override
    public void onCancelled(CancelledException cex) {

    }

    @Override
    public void onFinished() {
        onFinish();
    }

    @Override
    public void onError(Throwable throwable, boolean b) {
        // The generic network message is the default. Only an HttpException switches it to the
        // service message, and any other throwable is logged instead.
        int errorRes = R.string.error_net;
        if (throwable instanceof HttpException) {
            errorRes = R.string.error_service;
        } else {
            Log.e("HttpCallback", String.valueOf(throwable.getMessage()));
        }
        onError(errorRes);
    }

    public abstract void onSuccess(NetMessage result);

    public abstract void onError(int errorTip);

    public abstract void onFinish();
}
