/*
 * Presents a share sheet whose rows map to SHARE_MEDIA targets, reported through
 * OnShareClickListener. An extra platform row, reported as onSharedToSki, is shown only when
 * isUserData is true and skiDataCanVisible is false. Share clicks and platform clicks leave the
 * dialog open; among the rows, only cancel dismisses it.
 */
package com.galsabex.ski.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private boolean isUserData;
    private boolean skiDataCanVisible;

    private TextView wxcircleTv;
    private TextView wechatTv;
    private TextView sinaTv;
    private TextView qqTv;
    private TextView qzoneTv;
    private TextView platformTv;
    private TextView cancelTv;

    private OnShareClickListener onShareClickListener;

    public ShareDialog(Context context, boolean isUserData, boolean skiDataCanVisible) {
        super(context, R.style.commonDialogStyle);
        setContentView(R.layout.dialog_share);
        // The flags are stored before initView runs, because initView reads them to show or hide
        // the platform row.
        this.isUserData = isUserData;
        this.skiDataCanVisible = skiDataCanVisible;
        initView();
        initListener();
    }

    private void initView() {
        wxcircleTv = findViewById(R.id.textView_wxcircle);
        wechatTv = findViewById(R.id.textView_wechat);
        sinaTv = findViewById(R.id.textView_sina);
        qqTv = findViewById(R.id.textView_qq);
        qzoneTv = findViewById(R.id.textView_qzone);
        platformTv = findViewById(R.id.textView_platform);
        cancelTv = findViewById(R.id.textView_cancel);

        // Example: isUserData true and skiDataCanVisible false shows the row; every other
        // combination hides it with GONE, so it takes no space.
        if (isUserData && !skiDataCanVisible) {
            platformTv.setVisibility(View.VISIBLE);
        } else {
            platformTv.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        wxcircleTv.setOnClickListener(this);
        wechatTv.setOnClickListener(this);
        sinaTv.setOnClickListener(this);
        qqTv.setOnClickListener(this);
        qzoneTv.setOnClickListener(this);
        platformTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == cancelTv) {
            dismiss();
        } else if (view == platformTv) {
            if (onShareClickListener != null) {
                onShareClickListener.onSharedToSki();
            }
        } else {
            // Every other view wired to this listener has a case below, so shareMedia stays null
            // only if a row is wired without a matching case.
            SHARE_MEDIA shareMedia = null;
            switch (view.getId()) {
                case R.id.textView_wxcircle:
                    shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                    break;
                case R.id.textView_wechat:
                    shareMedia = SHARE_MEDIA.WEIXIN;
                    break;
                case R.id.textView_sina:
                    shareMedia = SHARE_MEDIA.SINA;
                    break;
                case R.id.textView_qq:
                    shareMedia = SHARE_MEDIA.QQ;
                    break;
                case R.id.textView_qzone:
                    shareMedia = SHARE_MEDIA.QZONE;
                    break;
            }
            // The dialog is not dismissed here after a share click.
            if (onShareClickListener != null) {
                onShareClickListener.onShared(shareMedia);
            }
        }
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    /**
     * onShared receives the chosen target; onSharedToSki belongs to the platform row and carries
     * no target.
     */
    public interface OnShareClickListener {
        void onShared(SHARE_MEDIA shareMedia);

        void onSharedToSki();
    }
}
