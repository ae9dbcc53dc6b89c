/*
 * Lets a signed-in user set a new password with an SMS code. The saved account, read from
 * preferences as JSON, supplies the username that both the code request and the reset request
 * send. requestCaptcha and the TimeCount timer share the getVerificationCode flag to lock the code
 * link for sixty seconds, and a failed request resets both at once. resetPassword checks the two
 * fields, calls the account API behind a progress dialog and, on success, stores the new password
 * in preferences and closes the screen.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
 * 替换密码
 */
public class ReplacePasswordActivity extends Activity implements View.OnClickListener{

    private ImageView backIv;
    //验证码
    private EditText captchaEt;
    //点此获取验证码
    private TextView getCaptchaTv;
    private EditText passwordEt;
    private Button sureBt;

    //验证码计时器
    private TimeCount timeCount;
    //是否获取过验证码
    private boolean getVerificationCode = false;

    private Account account;

    private AccountApi accountApi;

    private CaptchaApi captchaApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_password);
        initData();
        initView();
        initListener();
    }

    private void initData(){
        // This is the JSON that SetHeadNicknameActivity stores under KEY_ACCOUNT after
        // registration; Gson maps it onto Account.
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);

        // 60 s in total with a tick each second, the same as on the register screen.
        timeCount = new TimeCount(60000, 1000);

        captchaApi = new CaptchaApi();

        accountApi = new AccountApi();
    }

    private  void initView(){
        backIv = findViewById(R.id.imageView_back);
        captchaEt = findViewById(R.id.editText_captcha);
        // The code link is the view with id textView_phone.
        getCaptchaTv = findViewById(R.id.textView_phone);
        passwordEt = findViewById(R.id.editText_password);
        sureBt = findViewById(R.id.button_replace);
    }

    private void initListener(){
        backIv.setOnClickListener(this);
        getCaptchaTv.setOnClickListener(this);
        sureBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view == backIv){
            finish();
        }else if(view == getCaptchaTv){
            requestCaptcha();
        }else if(view == sureBt){
            resetPassword();
        }
    }

    /**
     * 请求验证码
     */
    private void requestCaptcha() {
        // The flag blocks repeated taps while a countdown or request is pending. There is no phone
        // check because the number comes from the stored account.
        if (!getVerificationCode) {
            getVerificationCode = true;
            // The timer starts before the reply arrives, so the link is locked while the request
            // is in flight.
            timeCount.start();

            captchaApi.requestForGetPasswordSmsCaptcha(account.getUsername(), new HttpCallback() {
                @Override
                public void onSuccess(NetMessage netMessage) {
                    if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                        T.showShort(ReplacePasswordActivity.this, R.string.get_code_success);
                    } else {
                        // cancel() does not call onFinish, so it is called directly to restore the
                        // label and clear the flag. This screen's timer does not change the
                        // background.
                        timeCount.cancel();
                        timeCount.onFinish();
                        getVerificationCode = false;
                        T.showLong(ReplacePasswordActivity.this, netMessage.getMsg());
                    }
                }

                @Override
                public void onError(int resId) {
                    // A network error gets the same reset as a rejected request.
                    timeCount.cancel();
                    timeCount.onFinish();
                    getVerificationCode = false;
                    T.showShort(ReplacePasswordActivity.this, resId);
                }

                @Override
                public void onFinish() {

                }
            });

        }
    }

    /**
     * 重设密码
     */
    private void resetPassword(){
        String captcha = captchaEt.getText().toString().trim();
        if(TextUtils.isEmpty(captcha)){
            T.showShort(getApplicationContext(), R.string.toast_input_code);
        }else{
            // The password is trimmed here, so surrounding spaces are dropped before it is sent
            // and stored.
            final String password = passwordEt.getText().toString().trim();
            if(TextUtils.isEmpty(password)){
                T.showShort(getApplicationContext(), R.string.toast_error_password);
            }else{
                // Stays up until the callback's onFinish dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(this, "", "");
                accountApi.resetPassword(account.getUsername(), captcha, password, new HttpCallback() {
                    @Override
                    public void onSuccess(NetMessage netMessage) {
                        if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                            // Stored under KEY_PASSWORD so the saved value matches the new
                            // password; the screen then closes.
                            PreferencesHelper.get(ReplacePasswordActivity.this).put(PreferencesKey.KEY_PASSWORD, password);
                            T.showShort(ReplacePasswordActivity.this, R.string.toast_change_password_success);
                            finish();
                        } else {
                            T.showShort(ReplacePasswordActivity.this, netMessage.getMsg());
                        }
                    }

                    @Override
                    public void onError(int resId) {
                        T.showShort(ReplacePasswordActivity.this, resId);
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
        // Stops the timer so it cannot update the link after the activity is destroyed.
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
            getCaptchaTv.setText(getResources().getString(R.string.get_code_again));
            getVerificationCode = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; for example, 30500 ms left shows "30s".
            getCaptchaTv.setText(millisUntilFinished / 1000 + "s");
        }

    }
}
