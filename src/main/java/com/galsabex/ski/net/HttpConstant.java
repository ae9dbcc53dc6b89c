/*
 * Shared network constants: bundle and intent keys for the parsed response data and the state
 * code, plus the result codes for success (0) and failure (1).
 */
package com.galsabex.ski.net;

/**
 * 网络请求常量接口类(公共)
 */

public interface HttpConstant {

    interface KEY {
        /**
         * 解析出的最外层数据在Bundle中的本地广播的key
         */
        String RESPONSE_DATA_KEY = "response_data_key";
        /**
         * 解析出的最外层Sleep数据在Intent bundle 中的key
         */
        String ATTACH_TEXT_KEY = "attach_text";
        /**
         * state code的key
         */
        String KEY_STATE = "state";
    }

    interface VALUE {
        int RESULT_SUCCESS = 0;
        int RESULT_FAILURE = 1;
    }


}
