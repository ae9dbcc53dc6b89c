/*
 * Drives the first step of sign-up. It checks the phone number, asks the server for an SMS code,
 * then has the server validate that code before passing phone, password and code on to
 * SetHeadNicknameActivity. One click handler sends each view to requestCaptcha, validateCaptcha,
 * the agreement checkbox or the protocol dialog. The getVerificationCode flag and the TimeCount
 * timer together lock the code button for sixty seconds. The flag is set before the request goes
 * out, and it is cleared by the timer's onFinish, or at once if the request fails.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.api.CaptchaApi;
import com.galsabex.ski.dialog.ProtocolDialog;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.RegularExpressionUtil;
import com.galsabex.ski.util.T;

/**
 * 账号注册
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    //手机
    private EditText phoneEt;
    //获取验证码
    private Button getVerificationBt;
    //验证码
    private EditText verificationEt;
    //密码
    private EditText passwordEt;
    //注册
    private Button registerBt;
    //滑雪条约
    private CheckBox agreeCb;
    //阅读并同意条约
    private TextView readAndAgreeTv;
    //滑雪条约
    private TextView protocolTv;
    //验证码计时器
    private TimeCount timeCount;
    //是否获取过验证码
    private boolean getVerificationCode = false;

    /**
     * One client serves both the SMS code request and the code validation.
     */
    private CaptchaApi captchaApi = new CaptchaApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Order matters: initData creates the timer before any click can start it, and initView
        // must find the views before initListener attaches to them.
        initData();
        initView();
        initListener();
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // 60000 ms in total with a tick every 1000 ms, so the button counts down about sixty
        // one-second labels before it unlocks.
        timeCount = new TimeCount(60000, 1000);

    }

    /**
     * 获取View
     */
    private void initView() {
        phoneEt = findViewById(R.id.editText_phone);
        getVerificationBt = findViewById(R.id.button_get_verification_code);
        verificationEt = findViewById(R.id.editText_verification);
        passwordEt = findViewById(R.id.editText_password);
        registerBt = findViewById(R.id.button_register);
        agreeCb = findViewById(R.id.checkbox_agreement);
        readAndAgreeTv = findViewById(R.id.textView_read_agree);
        protocolTv = findViewById(R.id.textView_protocol);
    }

    /**
     * 注册监听
     */
    private void initListener() {
        getVerificationBt.setOnClickListener(this);
        registerBt.setOnClickListener(this);
        agreeCb.setOnClickListener(this);
        readAndAgreeTv.setOnClickListener(this);
        protocolTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity because this activity is the single listener for all five
        // of them.
        if (v == getVerificationBt) {
            requestCaptcha();
        } else if (v == registerBt) {
            validateCaptcha();
        } else if (v == agreeCb) {
            agreeCb.setChecked(agreeCb.isChecked());
        } else if (v == readAndAgreeTv) {

            // Tapping the label flips the checkbox, so the text acts as part of the box.
            agreeCb.setChecked(!agreeCb.isChecked());
        } else if (v == protocolTv) {
            // A new dialog is built on each tap to show the protocol.
            ProtocolDialog dialog = new ProtocolDialog(this);
            dialog.show();
        }
    }

    /**
     * 请求验证码
     */
    private void requestCaptcha() {
        // While the flag is true, the countdown is running or a request is pending, so further
        // taps do nothing and no repeated SMS is requested.
        if (!getVerificationCode) {
            String phone = phoneEt.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                T.showShort(getApplicationContext(), R.string.toast_error_phone);
            } else {
                // Accepts exactly eleven digits that begin with 13, 14, 15, 17 or 18. For example,
                // "13812345678" is "138" plus eight digits and matches, while "16812345678" or any
                // ten-digit number fails.
                String phone_pattern = "^((14[0-9])|(13[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$";
                if (RegularExpressionUtil.match(phone_pattern, phone)) {
                    // The flag is set and the timer started before the reply arrives, so the
                    // button stays locked while the request is in flight.
                    getVerificationCode = true;
                    timeCount.start();
                    getVerificationBt.setBackgroundResource(R.drawable.shape_bg_button_unclick);
                    captchaApi.requestRegisterSmsCaptcha(phone, new HttpCallback() {
                        @Override
                        public void onSuccess(NetMessage netMessage) {
                            if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                                T.showShort(RegisterActivity.this, R.string.get_code_success);
                            } else {
                                // cancel() stops the ticks without calling onFinish, so onFinish
                                // is called by hand to restore the "get again" label and clear the
                                // flag, letting the user retry at once.
                                timeCount.cancel();
                                timeCount.onFinish();
                                getVerificationCode = false;
                                getVerificationBt.setBackgroundResource(R.drawable.shape_bg_button);
                                T.showLong(RegisterActivity.this, netMessage.getMsg());
                            }
                        }

                        @Override
                        public void onError(int resId) {
                            // A network error gets the same reset as a rejected request; here the
                            // message arrives as a string resource id.
                            timeCount.cancel();
                            timeCount.onFinish();
                            getVerificationCode = false;
                            getVerificationBt.setBackgroundResource(R.drawable.shape_bg_button);
                            T.showShort(RegisterActivity.this, resId);
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                } else {
                    T.showShort(getApplicationContext(), R.string.toast_error_phone);
                }
            }

        }
    }

    /**
     * 验证验证码
     */
    private void validateCaptcha() {
        // The agreement is checked first; while the box is unticked, none of the fields are
        // validated.
        if(!agreeCb.isChecked()){
            T.showShort(getApplicationContext(), R.string.toast_agree_privacy_policy);
        }else{
            final String phone = phoneEt.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                T.showShort(getApplicationContext(), R.string.toast_error_phone);
            } else {
                // This is the same pattern as in requestCaptcha, so a number that could get a code
                // is also accepted here.
                String phone_pattern = "^((14[0-9])|(13[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$";
                if (RegularExpressionUtil.match(phone_pattern, phone)) {
                    final String captcha = verificationEt.getText().toString().trim();
                    if (TextUtils.isEmpty(captcha)) {
                        T.showLong(getApplicationContext(), R.string.toast_input_code);
                    } else {
                        // Unlike phone and code, the password is read untrimmed, so leading or
                        // trailing spaces stay part of it.
                        final String password = passwordEt.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            T.showShort(getApplicationContext(), R.string.toast_error_password);
                        } else {
                            // The progress dialog has no text and is dismissed only from the
                            // callback's onFinish.
                            final ProgressDialog dialog = ProgressDialog.show(this, "", "");
                            captchaApi.validateCaptcha(phone, captcha, new HttpCallback() {
                                @Override
                                public void onSuccess(NetMessage netMessage) {
                                    if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                                        // The extra keys "phone", "password" and "captcha" must
                                        // match the ones SetHeadNicknameActivity reads in its
                                        // initData. This activity is not finished, so Back returns
                                        // here.
                                        Intent intent = new Intent(RegisterActivity.this, SetHeadNicknameActivity.class);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("password", password);
                                        intent.putExtra("captcha", captcha);
                                        startActivity(intent);
                                    } else {
                                        T.showShort(getApplicationContext(), netMessage.getMsg());
                                    }
                                }

                                @Override
                                public void onError(int resId) {
                                    T.showShort(RegisterActivity.this, resId);
                                }

                                @Override
                                public void onFinish() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                } else {
                    T.showShort(getApplicationContext(), R.string.toast_error_phone);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelled so that no tick or onFinish touches the button after the activity is
        // destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    /**
     * 验证码计时器
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label and background and clears the flag, so the next tap can request a
            // new code.
            getVerificationBt.setText(getResources().getString(R.string.get_code_again));
            getVerificationCode = false;
            getVerificationBt.setBackgroundResource(R.drawable.shape_bg_button);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; for example, 59400 ms left shows "59s".
            getVerificationBt.setText(millisUntilFinished / 1000 + "s");
        }

    }
}
