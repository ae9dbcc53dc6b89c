/*
 * A bottom-sheet style popup whose three text rows start the camera or the image picker for the
 * given activity. The constructor inflates the layout, configures the window in initView and then
 * wires the listeners, which must run after the views are found. onClick starts the chosen intent
 * through the activity, so the result lands in that activity and not here, and then closes the
 * popup.
 */
package com.galsabex.ski.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.constant.ImagePath;
import com.galsabex.ski.constant.RequestCode;

import java.io.File;

/*
 * 选择头像: 拍照 / 从相册选择 / 取消, shown at the bottom of the screen
 */
public class ChoosePhotoPopupwindow extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private TextView takePhotoTv;
    private TextView albumTv;
    private TextView cancelTv;

    /**
     * The results come back to activity's onActivityResult as REQUEST_CAMERA or REQUEST_ALBUM.
     */
    public ChoosePhotoPopupwindow(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout size comes from setWidth and setHeight in
        // initView instead.
        View popView = inflater.inflate(R.layout.popupwindow_choose_photo, null);
        initView(popView);
        initListener();
    }

    private void initView(View view) {
        // Focusable with a background, so an outside touch or the back key closes it.
        super.setFocusable(true);
        super.setBackgroundDrawable(new BitmapDrawable());
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        takePhotoTv = view.findViewById(R.id.textView_take_photo);
        albumTv = view.findViewById(R.id.textView_album);
        cancelTv = view.findViewById(R.id.textView_cancel);
    }

    private void initListener() {
        takePhotoTv.setOnClickListener(this);
        albumTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initView; the cancel row falls
        // through both branches.
        if (v == takePhotoTv) {
            // 拍照: the camera writes the picture to TAKE_PICTURE_PATH.
            File file = new File(ImagePath.TAKE_PICTURE_PATH);
            // The folder is created first so the camera app has somewhere to write the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            activity.startActivityForResult(intent, RequestCode.REQUEST_CAMERA);
        } else if (v == albumTv) {
            // 从相册选择
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, RequestCode.REQUEST_ALBUM);
        }
        // Runs for every row, so cancel only closes the popup.
        dismiss();
    }
}
