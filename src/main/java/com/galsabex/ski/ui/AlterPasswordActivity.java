/*
 * Lets the user set a new password once the phone number and SMS code have been checked, and sends
 * all three in one reset request. onCreate runs initData, initView and initListener in that order,
 * so the extras and the AccountApi exist before any click can reach resetPassword. A success code
 * opens LoginActivity and closes this screen; any other result keeps the form open and shows a
 * toast.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.T;

/**
 * 重设密码界面
 */
public class AlterPasswordActivity extends Activity implements View.OnClickListener {

    /**
     * Read from the "username" extra, where ForgetPasswordActivity puts the phone number it
     * validated; null if the activity is started without that extra.
     */
    private String phone;
    /**
     * The SMS code that ForgetPasswordActivity already validated; it is sent again with the reset
     * request.
     */
    private String captcha;

    private ImageView backIv;
    private Button sureBt;
    private EditText passwordEt;
    private EditText confirmPwEt;

    private AccountApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password);
        initData();
        initView();
        initListener();
    }

    private void initData() {
        Intent intent = getIntent();
        phone = intent.getStringExtra("username");
        captcha = intent.getStringExtra("captcha");
        api = new AccountApi();
    }

    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        passwordEt = findViewById(R.id.editText_password);
        confirmPwEt = findViewById(R.id.editText_confirm_password);
        sureBt = findViewById(R.id.button_sure);
    }

    private void initListener() {
        backIv.setOnClickListener(this);
        sureBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backIv) {
            finish();
        } else if (view == sureBt) {
            resetPassword();
        }
    }

    /**
     * 填写信息正确性校验后，发送修改密码请求
     */
    private void resetPassword() {
        // Input is trimmed, so a password of only spaces counts as empty, and leading or trailing
        // spaces never become part of the new password.
        String password = passwordEt.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            T.showShort(getApplicationContext(), R.string.toast_error_password);
            return;
        }
        String confirmPw = confirmPwEt.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPw)) {
            T.showShort(getApplicationContext(), R.string.toast_error_password);
            return;
        }
        // Both values are compared after trimming, so "abc " and "abc" count as the same password.
        if (!password.equals(confirmPw)) {
            T.showShort(getApplicationContext(), R.string.toast_password_not_same);
            return;
        }

        // The dialog is dismissed only in onFinish, not in onSuccess or onError, so closing it
        // depends on the callback reaching onFinish.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        api.resetPassword(phone, captcha, password, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                // Any code other than RESULT_SUCCESS shows the server's message and leaves both
                // fields filled, so the user can try again.
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    Intent intent = new Intent(AlterPasswordActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    T.showShort(AlterPasswordActivity.this, netMessage.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(AlterPasswordActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        }
        );
    }
}
