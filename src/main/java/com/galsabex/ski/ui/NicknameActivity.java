/*
 * Edits the user's nickname, prefilling the field from the account JSON in preferences. On confirm
 * it sends the trimmed name with the account id to the account API. A successful reply replaces
 * the stored account JSON with the server's copy and closes the screen. Any other result leaves
 * the screen open with a message.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;

/**
 * 【修改昵称】
 */
public class NicknameActivity extends Activity implements View.OnClickListener{

    private ImageView backIv;
    private EditText nickNameEt;
    private Button alterBt;

    private Account account;
    private AccountApi accountApi = new AccountApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        initData();
        initView();
        initListener();
    }

    private void initData() {
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        // Parsed once at creation; its id and current nickname drive the whole screen.
        account = new Gson().fromJson(accountJson, Account.class);
    }

    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        nickNameEt = findViewById(R.id.textView_nick_name);
        // Prefills with the current nickname, so an unchanged submit resends the same value.
        nickNameEt.setText(account.getNickname());
        alterBt = findViewById(R.id.button_sure_alter);
    }

    private void initListener() {
        backIv.setOnClickListener(this);
        alterBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==backIv) {
            finish();
        } else if(v==alterBt){
            // Trimming means input of only spaces counts as empty and is rejected before any
            // request.
            String nickName = nickNameEt.getText().toString().trim();
            if(TextUtils.isEmpty(nickName)){
                T.showShort(this, R.string.input_nickname);
            } else {
                updateAccountInfo(nickName);
            }
        }
    }

    /**
     * 修改用户信息
     */
    private void updateAccountInfo(String nickName) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        // The id is sent as its decimal string, e.g. 42 becomes "42"; the first argument is left
        // null here.
        accountApi.updateAccountInfo(null, nickName, "" + account.getId(), new HttpCallback() {
            @Override
            public void onSuccess(NetMessage netMessage) {
                if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    String accountJson = netMessage.getData();
                    // Storing the server's account JSON means screens that later parse KEY_ACCOUNT
                    // see the new nickname.
                    PreferencesHelper.get(NicknameActivity.this).put(PreferencesKey.KEY_ACCOUNT, accountJson);
                    T.showShort(NicknameActivity.this, R.string.update_nickname_success);
                    // Closes only on success, so after a failure the typed name stays for another
                    // try.
                    finish();
                } else {
                    T.showShort(NicknameActivity.this, netMessage.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(NicknameActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }
}
