/*
 * Login screen that validates a phone number and password and sends them to the account API. On
 * success it saves the returned account JSON plus both credentials into preferences, then opens
 * the main screen. Validation stops at the first failure with a message, so no request is sent for
 * bad input. The register and forgot-password links each open their own screen, and the back key
 * sends the app to the background instead of closing this one.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.RegularExpressionUtil;
import com.galsabex.ski.util.T;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener{

    private EditText accountEt;                 // 账户输入框
    private EditText passwordEt;                // 密码输入框
    private  Button loginBt;                    // 登录按钮
    private  TextView registerTv;               // 请注册账户
    private  TextView forgetPwTv;               // 忘记密码

    // 接口
    private AccountApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 初始化数据
        initData();
        // 初始化页面控件
        initView();
        // 监听事件
        initListener();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        api = new AccountApi();
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        accountEt = findViewById(R.id.editText_account);
        passwordEt= findViewById(R.id.editText_password);
        loginBt = findViewById(R.id.button_login);
        registerTv = findViewById(R.id.textView_register_now);
        forgetPwTv = findViewById(R.id.textView_forget_password);
    }

    /**
     * 监听事件
     */
    private void initListener() {
        loginBt.setOnClickListener(this);
        registerTv.setOnClickListener(this);
        forgetPwTv.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // One handler serves all three clickable views, told apart by identity against the fields
        // set in initView.
        if (v == loginBt) {
            login();                // 登录
        } else if (v == registerTv){
            // 进入注册界面
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        } else if (v == forgetPwTv){
            // 进入忘记密码界面
            Intent intent = new Intent(this, ForgetPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 登录
     */
    private void login() {
        // 账户
        final String phone = accountEt.getText().toString();
        // Empty input and a malformed number show the same message.
        if (TextUtils.isEmpty(phone)) {
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
            return;
        }
        // Accepts exactly 11 digits: a leading 1, then 3, 4, 5, 7 or 8, then any nine digits. For
        // example, 13812345678 passes, 12812345678 fails on its second digit, and a 10-digit value
        // fails on length.
        if(!RegularExpressionUtil.match("^((14[0-9])|(13[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$", phone)){
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
            return;
        }

        // 密码
        final String password= passwordEt.getText().toString();
        // The password is only checked for being non-empty; no format rule is applied.
        if (TextUtils.isEmpty(password)){
            T.showShort(getApplicationContext(), R.string.toast_error_password);
            return;
        }

        // 登录请求接口
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        api.login(phone, password, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    String accountJson = netMessage.getData(); // account json
                    // This account JSON is what other screens parse back with Gson to get the
                    // account id and nickname.
                    PreferencesHelper.get(LoginActivity.this).put(PreferencesKey.KEY_ACCOUNT, accountJson);
                    PreferencesHelper.get(LoginActivity.this).put(PreferencesKey.KEY_PHONE, phone);
                    PreferencesHelper.get(LoginActivity.this).put(PreferencesKey.KEY_PASSWORD, password);

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Sets the enter and exit animations for the transition just started.
                    overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                    // Finishing removes the login screen so it is not left beneath the main screen
                    // in the task.
                    finish();
                } else {
                    T.showShort(LoginActivity.this, netMessage.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(LoginActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // 返回桌面
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
