/*
 * First step of password recovery: the user requests an SMS code for an 11-digit mobile number and
 * then submits the code to be checked. Only a number and code that the server accepts are passed
 * on to AlterPasswordActivity, which uses both in the reset request. requestCaptcha and the
 * TimeCount timer share getVerificationCode, and together with the button background this flag
 * shows and enforces a 60-second wait between code requests. validateCaptcha does not check that
 * flag, so a typed code can be submitted at any time.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galsabex.ski.R;
import com.galsabex.ski.api.CaptchaApi;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.RegularExpressionUtil;
import com.galsabex.ski.util.T;

/**
 * 忘记登录密码界面
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

    private ImageView backImageView;
    private EditText phoneEditText;
    private EditText codeEditText;
    private Button getCodeButton;
    private Button sureButton;

    /**
     * True while a code request or its countdown is active; while it is true, requestCaptcha
     * returns without doing anything.
     */
    private boolean getVerificationCode = false;

    private TimeCount timeCount;

    private CaptchaApi captchaApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initData();
        initView();
        initListener();
    }

    private void initData() {
        // 60-second countdown with a one-second tick, which drives the button label and the wait
        // between requests.
        timeCount = new TimeCount(60000, 1000);
        captchaApi = new CaptchaApi();
    }

    private void initView() {
        backImageView = findViewById(R.id.imageView_back);
        phoneEditText = findViewById(R.id.editText_phone);
        codeEditText = findViewById(R.id.editText_verification_code);
        getCodeButton = findViewById(R.id.button_get_verification_code);
        sureButton = findViewById(R.id.button_forget_password_sure);
    }

    private void initListener() {
        backImageView.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backImageView) {
            finish();
        } else if (view == getCodeButton) {
            requestCaptcha();
        } else if (view == sureButton) {
            validateCaptcha();
        }
    }


    /**
     * 发送取回密码的短信验证码请求
     */
    private void requestCaptcha() {
        if (!getVerificationCode) {
            String phone = phoneEditText.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                T.showShort(getApplicationContext(), R.string.toast_error_phone);
            } else if (!RegularExpressionUtil.match("^((14[0-9])|(13[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$", phone)) {
                T.showShort(getApplicationContext(), R.string.toast_error_phone);
            } else {
                // The flag, the timer and the disabled-look background are all set before the
                // request goes out, so repeat taps during the network call are ignored.
                getVerificationCode = true;
                timeCount.start();
                getCodeButton.setBackgroundResource(R.drawable.shape_bg_button_unclick);
                captchaApi.requestForGetPasswordSmsCaptcha(phone, new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            T.showShort(ForgetPasswordActivity.this, R.string.get_code_success);
                        } else {
                            // cancel stops the ticks, and calling onFinish by hand then resets the
                            // label, the flag and the background, because a cancelled timer does
                            // not call onFinish on its own.
                            timeCount.cancel();
                            timeCount.onFinish();
                            getVerificationCode = false;
                            getCodeButton.setBackgroundResource(R.drawable.shape_bg_button);
                            T.showShort(ForgetPasswordActivity.this, netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int resId) {
                        timeCount.cancel();
                        timeCount.onFinish();
                        getVerificationCode = false;
                        getCodeButton.setBackgroundResource(R.drawable.shape_bg_button);
                        T.showShort(ForgetPasswordActivity.this, resId);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
    }

    /**
     * 校验验证码，如果成功跳转到重设密码
     */
    private void validateCaptcha() {
        final String username = phoneEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
        } else if (!RegularExpressionUtil.match("^((14[0-9])|(13[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$", username)) {
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
        } else {
            final String captcha = codeEditText.getText().toString().trim();
            if (TextUtils.isEmpty(captcha)) {
                T.showShort(getApplicationContext(), R.string.toast_input_code);
            } else {
                // Dismissed only in onFinish, once the validation callback reaches it.
                final ProgressDialog dialog = ProgressDialog.show(this, "", "");
                captchaApi.validateCaptcha(username, captcha, new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        // This screen is not finished after startActivity, so pressing back in
                        // AlterPasswordActivity returns here with the fields still filled.
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            Intent intent = new Intent(ForgetPasswordActivity.this, AlterPasswordActivity.class);
                            // These keys must match the getStringExtra calls in
                            // AlterPasswordActivity, or it receives null for the phone number and
                            // the code.
                            intent.putExtra("username", username);
                            intent.putExtra("captcha", captcha);
                            startActivity(intent);
                        } else {
                            T.showShort(getApplicationContext(), netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int resId) {
                        T.showShort(ForgetPasswordActivity.this, resId);
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                });
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so no ticks reach getCodeButton after the activity is destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs both when the countdown ends on its own and when it is called by hand from the
            // failure paths in requestCaptcha.
            getCodeButton.setText(getResources().getString(R.string.get_code_again));
            getVerificationCode = false;
            getCodeButton.setBackgroundResource(R.drawable.shape_bg_button);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds, so 30500 ms left shows "30s".
            getCodeButton.setText((millisUntilFinished / 1000) + "s");
        }

    }
}
