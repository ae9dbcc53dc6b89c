/*
 * Completes registration. It receives phone, password and SMS code from RegisterActivity through
 * intent extras, lets the user choose a head image by camera or album through a popup, and
 * collects a nickname. Each chosen image is decoded, saved as a new JPEG whose path is kept in
 * imagePath, and shown rounded; register uploads that file. After a successful register, the
 * account JSON from the server is stored under KEY_ACCOUNT, where ReplacePasswordActivity later
 * reads it, and MainActivity is opened.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.constant.ImagePath;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.constant.RequestCode;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.popupwindow.ChoosePhotoPopupwindow;
import com.galsabex.ski.util.ImageUtils;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;

import java.io.File;

/**
 * 头像和昵称设置
 */
public class SetHeadNicknameActivity extends Activity implements View.OnClickListener {

    private LinearLayout rootView;
    private ImageView backIv;
    private EditText nickNameEt;
    private RelativeLayout headRl;
    private ImageView headIv;
    private Button registerBt;

    /**
     * Holds the last decoded image. It is recycled right after use, so it may refer to a recycled
     * bitmap.
     */
    private Bitmap bitmap;
    /**
     * Path of the saved head image. It stays null until a picture is chosen, and register refuses
     * to go on while it is empty.
     */
    private String imagePath;

    private String phone;
    private String password;
    private String captcha;

    private AccountApi accountApi = new AccountApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head_nickname);
        initData();
        initView();
        initListener();
    }

    private void initData() {
        // These keys match the ones RegisterActivity puts; the values are null if the activity is
        // started without them.
        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        captcha = getIntent().getStringExtra("captcha");
    }

    private void initView() {
        rootView = findViewById(R.id.linearLayout_root_view);
        backIv = findViewById(R.id.imageView_back);
        nickNameEt = findViewById(R.id.textView_nick_name);
        headRl = findViewById(R.id.relativeLayout_head);
        headIv = findViewById(R.id.imageView_head);
        registerBt = findViewById(R.id.button_register);
    }

    private void initListener() {
        backIv.setOnClickListener(this);
        headRl.setOnClickListener(this);
        registerBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backIv) {
            finish();
        } else if (v == headRl) {
            // The popup is anchored at the bottom of the root view; the camera or album result
            // comes back through onActivityResult.
            ChoosePhotoPopupwindow choosePhotoPopupwindow = new ChoosePhotoPopupwindow(this);
            choosePhotoPopupwindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        } else if (v == registerBt) {
            register();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result other than RESULT_OK leaves bitmap and imagePath as they were, so an earlier
        // choice stays in place.
        switch (requestCode) {
            // 拍照
            case RequestCode.REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera image is read from the fixed TAKE_PICTURE_PATH, not from the
                    // returned intent. The second argument is 5 here and 4 for album images.
                    bitmap = ImageUtils.getBitmapFromFile(ImagePath.TAKE_PICTURE_PATH, 5);
                    // A millisecond timestamp in the name gives each pick its own file, so a later
                    // pick never overwrites an earlier one.
                    imagePath = ImagePath.IMAGE_PATH + System.currentTimeMillis() + ".jpg";
                    ImageUtils.savePhotoToSDCard(bitmap, imagePath);
                    headIv.setImageBitmap(ImageUtils.getRoundedBitmap(bitmap));
                    // The source bitmap is recycled once it has been saved and shown; the null
                    // check covers a failed decode.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                break;
            // 从相册选择
            case RequestCode.REQUEST_ALBUM:

                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // An album pick arrives as a content URI, which is turned into a file path
                    // before decoding.
                    bitmap = ImageUtils.getBitmapFromFile(getRealPathFromURI(uri), 4);
                    imagePath = ImagePath.IMAGE_PATH + System.currentTimeMillis() + ".jpg";
                    ImageUtils.savePhotoToSDCard(bitmap, imagePath);
                    headIv.setImageBitmap(ImageUtils.getRoundedBitmap(bitmap));
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                break;

        }

    }

    /**
     * Resolves a content URI to a file path through the media DATA column. Any exception, such as
     * a missing column or a null cursor, falls back to the URI's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String result;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
            result = contentUri.getPath();
        }
        return result;
    }

    /**
     * 注册
     */
    private void register() {
        // The nickname is not trimmed, so only a truly empty field is refused; a field of spaces
        // passes.
        String nickname = nickNameEt.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            T.showShort(getApplicationContext(), R.string.input_nickname);
        } else if (TextUtils.isEmpty(imagePath)) {
            T.showShort(getApplicationContext(), R.string.toast_choose_head);
        } else {
            // Uploads the file saved in onActivityResult, not the bitmap in memory.
            File headImg = new File(imagePath);
            final ProgressDialog dialog = ProgressDialog.show(this, "", "");
            accountApi.register(phone, password, captcha, nickname, headImg, new HttpCallback() {
                @Override
                public void onSuccess(NetMessage netMessage) {
                    if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                        // The raw JSON is stored as is; ReplacePasswordActivity later parses it
                        // into Account.
                        String accountJson = netMessage.getData();
                        PreferencesHelper.get(SetHeadNicknameActivity.this).put(PreferencesKey.KEY_ACCOUNT, accountJson);
                        Intent intent = new Intent(SetHeadNicknameActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Only this screen is finished; the intent sets no flags, so
                        // RegisterActivity is left as it was.
                        finish();
                    } else {
                        T.showShort(SetHeadNicknameActivity.this, netMessage.getMsg());
                    }
                }

                @Override
                public void onError(int resId) {
                    T.showShort(SetHeadNicknameActivity.this, resId);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The guard avoids recycling twice, since onActivityResult already recycles after each
        // pick.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

}
