/*
 * Lets the signed-in user view and change their account settings: nickname, head image, phone,
 * password, whether their ski data is visible, and a per-user read-directory flag. The account is
 * parsed from the JSON cached under KEY_ACCOUNT, and the read-directory flag is stored under the
 * user's username. Both checkboxes only compare against stored values to show or hide the save
 * button. Saving either writes the flag locally or first asks the server to change ski-data
 * visibility. A head photo from the camera or album is saved under a timestamped name and uploaded
 * through updateAccountInfo, whose reply replaces the cached account.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.constant.ImagePath;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.constant.RequestCode;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.popupwindow.ChoosePhotoPopupwindow;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.ImageUtils;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.RegularExpressionUtil;
import com.galsabex.ski.util.T;

import java.io.File;

import org.xutils.x;

public class SettingActivity extends Activity implements View.OnClickListener {
    private LinearLayout rootView;
    private ImageView backIv;
    private TextView saveTv;
    private RelativeLayout nickNameRl;
    private TextView nickNameTv;
    private RelativeLayout headRl;
    private ImageView headIv;
    private TextView deviceNameTv;
    private ImageView deleteDeviceIv;
    private CheckBox uploadSkidataCb;
    private RelativeLayout bindPhoneRl;
    private TextView phoneTv;
    private RelativeLayout passwordRl;
    private TextView passwordTv;
    private Button logoutBt;
    private TextView addDeviceTv;
    private CheckBox readDirectoryCb;

    /**
     * Last decoded head photo; it is recycled right after use, and onDestroy checks isRecycled so
     * it is not recycled twice.
     */
    private Bitmap bitmap;
    /**
     * Path of the copy saved by onActivityResult; updateAccountInfo uploads the file here only
     * when it is non-empty.
     */
    private String imagePath;

    /**
     * Parsed from the JSON cached under KEY_ACCOUNT, and parsed again in onResume and after a
     * successful head upload, so it follows what is stored.
     */
    private Account account;

    /**
     * Per-user flag stored under the username as its key, defaulting to true when nothing has been
     * stored yet.
     */
    private boolean readDirectory;

    private AccountApi accountApi = new AccountApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initData must run first because initView reads account and readDirectory to fill the
        // views and checkboxes.
        initData();
        initView();
        initListener();
    }


    /**
     * 初始化数据
     */
    private void initData() {
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);
        readDirectory = PreferencesHelper.get(this).getBoolean(account.getUsername(), true);
    }

    /**
     * 初始化布局
     */
    private void initView() {
        rootView = findViewById(R.id.linearLayout_root_view);
        backIv = findViewById(R.id.imageView_back);
        saveTv = findViewById(R.id.textView_save);
        nickNameRl = findViewById(R.id.relativeLayout_nickname);
        nickNameTv = findViewById(R.id.textView_nickname);
        nickNameTv.setText(account.getNickname());

        headRl = findViewById(R.id.relativeLayout_head);
        headIv = findViewById(R.id.imageView_head);
        x.image().bind(headIv, account.getHeadImgUrl(), ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));

        deviceNameTv = findViewById(R.id.textView_watch);
        addDeviceTv = findViewById(R.id.textView_add_watch);
        deleteDeviceIv = findViewById(R.id.imageView_delete_device);
        uploadSkidataCb = findViewById(R.id.checkbox_upload_skidata);
        uploadSkidataCb.setChecked(account.isSkiDataCanVisible());
        readDirectoryCb = findViewById(R.id.checkbox_read_directory);
        readDirectoryCb.setChecked(readDirectory);

        bindPhoneRl = findViewById(R.id.relativeLayout_bind_phone);

        phoneTv = findViewById(R.id.textView_bind_phone);
        phoneTv.setText(account.getUsername());
        passwordRl = findViewById(R.id.relativeLayout_account_password);
        passwordTv = findViewById(R.id.textView_account_password);
        String password = PreferencesHelper.get(this).getString(PreferencesKey.KEY_PASSWORD);
        // When matchPassword accepts the stored password it is rated low. Otherwise a length under
        // 8 gives middle, and anything longer gives high. For example, a 10-character password
        // that matchPassword rejects is rated high.
        if (RegularExpressionUtil.matchPassword(password)) {
            passwordTv.setText(R.string.safety_low);
        } else if (password.length() < 8) {
            passwordTv.setText(R.string.safety_middle);
        } else {
            passwordTv.setText(R.string.safety_high);
        }
        logoutBt = findViewById(R.id.button_logout);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        nickNameRl.setOnClickListener(this);
        headRl.setOnClickListener(this);
        addDeviceTv.setOnClickListener(this);
        deleteDeviceIv.setOnClickListener(this);
        bindPhoneRl.setOnClickListener(this);
        passwordRl.setOnClickListener(this);
        logoutBt.setOnClickListener(this);

        // The stored flag is read again here, so the comparison is always against what was last
        // saved. Save shows only while either checkbox differs from its stored state. For example,
        // with visibility stored true and the flag true, unchecking this box shows save, and
        // checking it again hides it.
        uploadSkidataCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readDirectory = PreferencesHelper.get(SettingActivity.this).getBoolean(account.getUsername(), true);
                if (account.isSkiDataCanVisible() == isChecked && readDirectory == readDirectoryCb.isChecked()) {
                    saveTv.setVisibility(View.GONE);
                } else {
                    saveTv.setVisibility(View.VISIBLE);
                }
            }
        });
        readDirectoryCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readDirectory = PreferencesHelper.get(SettingActivity.this).getBoolean(account.getUsername(), true);
                if (account.isSkiDataCanVisible() == uploadSkidataCb.isChecked() && readDirectory == isChecked) {
                    saveTv.setVisibility(View.GONE);
                } else {
                    saveTv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 处理点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v == backIv) {
            finish();
        } else if (v == saveTv) {
            // If visibility is unchanged, only the local flag needs saving, so it is written and
            // the screen closes. Otherwise changeSkiDataCanVisible asks the server first, and
            // writes the flag only after the server succeeds.
            if (account.isSkiDataCanVisible() == uploadSkidataCb.isChecked()) {
                PreferencesHelper.get(SettingActivity.this).put(account.getUsername(), readDirectoryCb.isChecked());
                T.showShort(SettingActivity.this, R.string.save_success);
                finish();
            } else {
                changeSkiDataCanVisible(uploadSkidataCb.isChecked());
            }
        } else if (v == nickNameRl) {
            Intent intent = new Intent(this, NicknameActivity.class);
            startActivity(intent);
        } else if (v == headRl) {
            // The popup is anchored to the root layout at the bottom. The photo it leads to comes
            // back through onActivityResult as REQUEST_CAMERA or REQUEST_ALBUM.
            new ChoosePhotoPopupwindow(this).showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        } else if (v == addDeviceTv) {
            Intent intent = new Intent(this, ScanActivity.class);
            // REQUEST_SCAN is handled in onActivityResult.
            startActivityForResult(intent, RequestCode.REQUEST_SCAN);
        } else if (v == deleteDeviceIv) {
            // Only the visibility of views is switched here. No stored device or account data is
            // changed.
            deviceNameTv.setVisibility(View.GONE);
            addDeviceTv.setVisibility(View.VISIBLE);
            deleteDeviceIv.setVisibility(View.GONE);
        } else if (v == bindPhoneRl) {
            Intent intent = new Intent(this, BindPhoneActivity.class);
            startActivity(intent);
        } else if (v == passwordRl) {
            Intent intent = new Intent(this, ReplacePasswordActivity.class);
            startActivity(intent);
        } else if (v == logoutBt) {
            // Clearing the account, phone and password entries to empty strings signs the user out
            // locally. The login screen is opened and this screen is finished.
            PreferencesHelper.get(this).put(PreferencesKey.KEY_ACCOUNT, "");
            PreferencesHelper.get(this).put(PreferencesKey.KEY_PHONE, "");
            PreferencesHelper.get(this).put(PreferencesKey.KEY_PASSWORD, "");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CAMERA reads the captured photo from TAKE_PICTURE_PATH. REQUEST_ALBUM reads the
        // image behind the returned Uri. REQUEST_SCAN is the scan result.
        switch (requestCode) {
            case RequestCode.REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    // 从本地读取图片
                    bitmap = ImageUtils.getBitmapFromFile(ImagePath.TAKE_PICTURE_PATH, 5);
                    // The current time in milliseconds makes each saved copy's name new, so a
                    // later photo does not overwrite an earlier file.
                    imagePath = ImagePath.IMAGE_PATH + System.currentTimeMillis() + ".jpg";
                    // 将固定尺寸的图像保存到SDCard
                    ImageUtils.savePhotoToSDCard(bitmap, imagePath);
                    // 显示图片
                    headIv.setImageBitmap(ImageUtils.getRoundedBitmap(bitmap));
                    // The upload starts before the bitmap below is recycled. It sends only the
                    // saved file at imagePath, not the bitmap.
                    updateAccountInfo();
                    // 回收Bitmap
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                break;
            case RequestCode.REQUEST_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The album's returned Uri is resolved to a file path first, because the
                    // decoder is given a path rather than the Uri.
                    Uri uri = data.getData();
                    // 根据Uri获取图片的实际路径
                    bitmap = ImageUtils.getBitmapFromFile(getRealPathFromURI(uri), 4);
                    imagePath = ImagePath.IMAGE_PATH + System.currentTimeMillis() + ".jpg";
                    // 将图像保存到SDCard
                    ImageUtils.savePhotoToSDCard(bitmap, imagePath);
                    headIv.setImageBitmap(ImageUtils.getRoundedBitmap(bitmap));
                    updateAccountInfo();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                break;
            case RequestCode.REQUEST_SCAN:
                // A scan result only shows a notice and changes nothing. A cancelled scan with
                // null data shows nothing.
                if (data != null) {
                    T.showShort(this, "功能暂未开放，敬请期待！");
                }
                break;
        }
    }

    /**
     * 根据URI获取图片的真实路径
     *
     * @param contentUri
     * @return
     */
    public String getRealPathFromURI(Uri contentUri) {
        String imagePath;
        try {
            // The path is looked up in the media store's DATA column for the Uri. Any exception
            // here, such as a missing column, falls back to the Uri's own path component.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
        } catch (Exception e) {
            imagePath = contentUri.getPath();
        }
        return imagePath;
    }

    /**
     * 更新账号信息
     */
    private void updateAccountInfo() {
        File headImg = null;
        // With no saved path, headImg stays null and that null is what the request is given.
        if (!TextUtils.isEmpty(imagePath)) {
            headImg = new File(imagePath);
        }
        // The empty-text progress dialog blocks the screen until onFinish dismisses it, after
        // either onSuccess or onError.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        // The account id is sent as a string, and the second argument is null.
        accountApi.updateAccountInfo(headImg, null, account.getId() + "", new HttpCallback() {
            @Override
            public void onSuccess(NetMessage message) {
                if (message.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    String accountJson = message.getData();
                    // On code 0 the account JSON from the server replaces the cached copy as-is,
                    // and the account field, so a later save keeps the new head image.
                    PreferencesHelper.get(SettingActivity.this).put(PreferencesKey.KEY_ACCOUNT, accountJson);
                    account = new Gson().fromJson(accountJson, Account.class);
                    T.showShort(SettingActivity.this, R.string.update_head_success);
                } else {
                    T.showShort(SettingActivity.this, message.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(SettingActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 改变运动数据状态
     *
     * @param visible
     */
    private void changeSkiDataCanVisible(final boolean visible) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        accountApi.changeSkiDataCanVisible(account.getId(), visible, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage message) {
                if (message.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    // The local account and the per-user flag are written only after the server
                    // accepts the change. On a failure code the screen stays open with the
                    // server's message, so the user can retry.
                    account.setSkiDataCanVisible(visible);
                    PreferencesHelper.get(SettingActivity.this).put(PreferencesKey.KEY_ACCOUNT, new Gson().toJson(account));
                    PreferencesHelper.get(SettingActivity.this).put(account.getUsername(), readDirectoryCb.isChecked());
                    T.showShort(SettingActivity.this, R.string.save_success);
                    finish();
                } else {
                    T.showShort(SettingActivity.this, message.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(SettingActivity.this, resId);
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        });
    }

    /**
     * 更新页面的昵称和密码安全等级
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Settings changed on screens opened from here, such as nickname or password, are stored
        // in preferences. Reloading them on every resume keeps the nickname and the password
        // rating current.
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = new Gson().fromJson(accountJson, Account.class);
        nickNameTv.setText(account.getNickname());
        String password = PreferencesHelper.get(SettingActivity.this).getString(PreferencesKey.KEY_PASSWORD);
        if (RegularExpressionUtil.matchPassword(password)) {
            passwordTv.setText(R.string.safety_low);
        } else if (password.length() < 8) {
            passwordTv.setText(R.string.safety_middle);
        } else {
            passwordTv.setText(R.string.safety_high);
        }
    }

    @Override
    protected void onDestroy() {
        // 回收Bitmap
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}
