/*
 * Binds a new phone number to the account stored in preferences, in two steps: requestCaptcha asks
 * for an SMS code for the typed number and starts a 60-second countdown, and changeMobile then
 * sends the account id, the number and the code. requestCaptcha, changeMobile and the TimeCount
 * timer share getVerificationCode and getCaptchaPhone. The flag blocks repeat code requests while
 * a countdown runs. The stored number ties the bind request to the number the code was sent to. A
 * successful bind opens LoginActivity and closes this screen.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.api.CaptchaApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;

/**
 * 绑定手机界面
 */
public class BindPhoneActivity extends Activity implements View.OnClickListener {

    private ImageView backIv;
    private EditText captchaEt;
    private TextView getCaptchaTv;
    private EditText phoneEt;
    private Button sureBt;

    /**
     * The number the last code was requested for. It stays null until requestCaptcha sends a
     * request, so until then changeMobile rejects every number.
     */
    private String getCaptchaPhone;
    /**
     * True from the moment a code is requested until the countdown ends or the request fails;
     * while it is true, taps on getCaptchaTv do nothing.
     */
    private boolean getVerificationCode = false;

    private TimeCount timeCount;
    private Account account;
    private CaptchaApi captchaApi;
    private AccountApi accountApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initData();
        initView();
        initListener();
    }

    private void initData() {
        // The account is stored as JSON under KEY_ACCOUNT; this screen only uses its id.
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);
        // 60000 ms in total with a tick every 1000 ms, which gives a 60-second wait between code
        // requests.
        timeCount = new TimeCount(60000, 1000);
        captchaApi = new CaptchaApi();
        accountApi = new AccountApi();
    }

    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        captchaEt = findViewById(R.id.editText_captcha);
        getCaptchaTv = findViewById(R.id.textView_send_captcha);
        phoneEt = findViewById(R.id.editText_phone);
        sureBt = findViewById(R.id.button_bind);
    }

    private void initListener() {
        backIv.setOnClickListener(this);
        getCaptchaTv.setOnClickListener(this);
        sureBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backIv) {
            finish();
        } else if (v == getCaptchaTv) {
            requestCaptcha();
        } else if (v == sureBt) {
            changeMobile();
        }
    }

    /**
     * 发送绑定手机请求
     */
    private void changeMobile() {
        String captcha = captchaEt.getText().toString().trim();
        if (TextUtils.isEmpty(captcha)) {
            T.showShort(getApplicationContext(), R.string.toast_input_code);
            return;
        }
        String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
        } else if (!phone.equals(getCaptchaPhone)) {
            T.showShort(getApplicationContext(), R.string.toast_error_phone);
        } else {
            // 发送请求设置手机号码
            final ProgressDialog dialog = ProgressDialog.show(this, "", "");
            accountApi.changeMobile(account.getId(), phone, captcha, new HttpCallback() {
                @Override
                public void onSuccess(NetMessage message) {
                    if (message.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                        T.showShort(BindPhoneActivity.this, R.string.bind_phone_success);
                        Intent intent = new Intent(BindPhoneActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        T.showShort(BindPhoneActivity.this, message.getMsg());
                    }
                }

                @Override
                public void onError(int resId) {
                    T.showShort(BindPhoneActivity.this, resId);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * 发送短信验证请求
     */
    private void requestCaptcha() {
        if (!getVerificationCode) {
            String phone = phoneEt.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                T.showShort(getApplicationContext(), R.string.toast_error_phone);
            } else {
                // Stored before the request returns, so the later bind check compares against the
                // number the code was actually sent to.
                getCaptchaPhone = phone;
                getVerificationCode = true;
                // The countdown starts at once rather than when the server answers, and with the
                // flag already set, a second tap during the network call is ignored.
                timeCount.start();
                captchaApi.requestBindMobileSmsCaptcha(phone, new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            T.showShort(BindPhoneActivity.this, R.string.get_code_success);
                        } else {
                            // cancel stops further ticks, and calling onFinish by hand restores
                            // the "get again" label and clears the flag, because a cancelled
                            // CountDownTimer does not call onFinish itself.
                            timeCount.cancel();
                            timeCount.onFinish();
                            getVerificationCode = false;
                            T.showLong(BindPhoneActivity.this, netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int resId) {
                        timeCount.cancel();
                        timeCount.onFinish();
                        getVerificationCode = false;
                        T.showShort(BindPhoneActivity.this, resId);
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so the timer does not keep writing to the text view after the
        // activity is destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    /**
     * A non-static inner class, so its callbacks can change the label and the getVerificationCode
     * field of the enclosing activity.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCaptchaTv.setText(getResources().getString(R.string.get_code_again));
            getVerificationCode = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, using integer division: 45300 ms shows "45s" and 999 ms
            // shows "0s".
            getCaptchaTv.setText((millisUntilFinished / 1000) + "s");
        }

    }
}
