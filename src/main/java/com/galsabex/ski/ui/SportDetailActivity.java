/*
 * Shows one recorded ski session, passed in as the serializable extra "skiData". Each measurement
 * is rounded through Arith.round and shown with a unit string loaded from resources. The back,
 * share and play buttons drive the rest. Sharing opens a dialog that either sends a link through
 * the Umeng share SDK, or asks the server to make the session visible and then broadcasts the
 * change. Share results from other apps return through onActivityResult to UMShareAPI, which
 * reports them to umShareListener.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsabex.ski.R;
import com.galsabex.ski.api.BaseApi;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.dialog.ShareDialog;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;
import com.galsabex.ski.util.TimeUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.xutils.x;

/**
 *  运动详情页面
 */

public class SportDetailActivity extends Activity implements View.OnClickListener {
    private ImageView backIv;
    private ImageView sharedIv;
    private ImageView headIv;
    private TextView nameTv;
    private TextView dateTv;
    private TextView distanceTv;
    private TextView addressTv;
    private TextView moveDistanceTv; // 滑行距离
    private TextView upslopeDistanceTv; // 上坡距离
    private TextView downhillDistanceTv; // 下坡距离
    private TextView glideDropTv; // 滑行落差
    private TextView maxSlopeTv; //最大坡度
    private TextView averageSlopeTv; // 平均坡度
    private TextView averageSpeedTv;// 平均速度
    private TextView maxSpeedTv; // 最大速度
    private TextView sportTimeTv; // 计时时间
    private ImageView playIv;

    /**
     * Unit suffixes loaded once in initData and appended to the rounded values, so every label
     * uses the same unit text.
     */
    private String speed;
    private String kilometre;
    private String metre;
    private String degrees;

    private Gson gson = new Gson();

    /**
     * Session shown on this screen. Its own account is the session's owner and may differ from the
     * signed-in account below.
     */
    private SkiData skiData;
    /**
     * Signed-in account, read from the cached KEY_ACCOUNT JSON. It is used only to decide whether
     * the session belongs to the current user.
     */
    private Account account;

    private SkiDataApi skiDataApi = new SkiDataApi();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_detail);
        // initData must come first, since initView reads skiData and the unit strings to fill
        // every label.
        initData();
        initView();
        initListener();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        String accountJson = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
        account = gson.fromJson(accountJson, Account.class);
        speed = getString(R.string.speed);
        kilometre = getString(R.string.kilometre);
        metre = getString(R.string.metre);
        degrees = getString(R.string.degrees);
        skiData = (SkiData) getIntent().getSerializableExtra("skiData");
    }

    /**
     * 初始化View
     */
    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        sharedIv = findViewById(R.id.imageView_shared);
        headIv = findViewById(R.id.imageView_head);
        x.image().bind(headIv, skiData.getAccount().getHeadImgUrl(), ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));
        nameTv = findViewById(R.id.textView_account);
        // Falls back to the owner's username when the nickname is empty, so the name label is
        // never left blank.
        if (TextUtils.isEmpty(skiData.getAccount().getNickname())) {
            nameTv.setText(skiData.getAccount().getUsername());
        } else {
            nameTv.setText(skiData.getAccount().getNickname());
        }
        dateTv = findViewById(R.id.textView_date);
        dateTv.setText(TimeUtils.getDateFormatTime(skiData.getStartSkiTime()));
        distanceTv = findViewById(R.id.textView_distance);
        // The header distance comes from the owner account's moved distance, while the grid below
        // shows the session's own moved distance.
        distanceTv.setText(Arith.round(skiData.getAccount().getMovedDistance()) + metre);
        addressTv = findViewById(R.id.textView_address);
        addressTv.setText(skiData.getSkiFieldName());
        moveDistanceTv = findViewById(R.id.textView_move_distance);
        moveDistanceTv.setText(Arith.round(skiData.getMovedDistance()) + metre);
        upslopeDistanceTv = findViewById(R.id.textView_upslope);
        upslopeDistanceTv.setText(Arith.round(skiData.getUpSlopeDistance()) + metre);
        downhillDistanceTv = findViewById(R.id.textView_downhill);
        downhillDistanceTv.setText(Arith.round(skiData.getDownSlopeDistance()) + metre);
        glideDropTv = findViewById(R.id.textView_glide_drop);
        glideDropTv.setText(Arith.round(skiData.getTheDrop()) + metre);
        maxSlopeTv = findViewById(R.id.textView_max_slope);
        maxSlopeTv.setText(Arith.round(skiData.getTheMaxSlope()) + degrees);
        averageSlopeTv = findViewById(R.id.textView_average_slope);
        averageSlopeTv.setText(Arith.round(skiData.getTheMixSlope()) + degrees);
        averageSpeedTv = findViewById(R.id.textView_average_speed);
        averageSpeedTv.setText(Arith.round(skiData.getAverageSpeed()) + speed);
        maxSpeedTv = findViewById(R.id.textView_max_speed);
        maxSpeedTv.setText(Arith.round(skiData.getTheMaxSpeed()) + speed);
        sportTimeTv = findViewById(R.id.textView_sport_time);
        // Exercise time is in milliseconds and is turned into hours, minutes and seconds by
        // getTime.
        sportTimeTv.setText(getTime(skiData.getExerciseTime()));
        playIv = findViewById(R.id.imageView_play);
    }

    /**
     * 设置监听器
     */
    private void initListener() {
        backIv.setOnClickListener(this);
        sharedIv.setOnClickListener(this);
        playIv.setOnClickListener(this);
    }

    /**
     * 将Long时间转换为字符串形式的时间
     *
     * @param time
     * @return
     */
    private String getTime(long time) {
        // Splits milliseconds by whole hours, then minutes, then seconds, with no zero padding.
        // For example, 3,725,000 ms gives 1 hour, then 125,000 ms leaves 2 minutes, then 5,000 ms
        // leaves 5 seconds, so the result is "1:2:5".
        int hour = (int) (time / (1000*60*60));
        time = time % (1000*60*60);
        int minute = (int) (time / (1000 * 60));
        time = time % (1000 * 60);
        int second = (int) (time / 1000);
        return hour + ":" + minute + ":" + second;
    }

    @Override
    public void onClick(View v) {
        if (v == backIv) {
            finish();
        } else if (v == sharedIv) {
            // The ids are compared as primitive longs, so sessions owned by the signed-in user are
            // told apart from those of others. The dialog also receives whether the session is
            // already visible.
            boolean isSelf = skiData.getAccount().getId().longValue() == account.getId().longValue();
            final ShareDialog dialog = new ShareDialog(this, isSelf, skiData.isSkiDataCanVisible());
            dialog.show();
            dialog.setOnShareClickListener(new ShareDialog.OnShareClickListener() {
                @Override
                public void onShared(SHARE_MEDIA shareMedia) {
                    dialog.dismiss();
                    // The shared link is built from the session id, and the title and text both
                    // name the ski field.
                    String url = BaseApi.getSharedUrl(skiData.getId());
                    new ShareAction(SportDetailActivity.this).setPlatform(shareMedia)
                            .setCallback(umShareListener)
                            .withTitle("我在" + skiData.getSkiFieldName() + "滑雪")
                            .withText("我在" + skiData.getSkiFieldName() + "滑雪")
                            .withTargetUrl(url)
                            .share();
                }

                @Override
                public void onSharedToSki() {
                    dialog.dismiss();
                    // Making the session visible is a server call. The local skiData is only
                    // changed once that call reports success.
                    changeSkiDataToCanVisible(skiData.getId());
                }
            });
        } else if (v == playIv) {
            // 跳转到动画播放页面
            if (skiData.getExerciseTime() < 20000L) {
                T.showShort(this, R.string.animation_fail);
            } else {
                String url = BaseApi.getAnimationUrl(skiData.getId());
                Intent intent = new Intent(this, MotionPlaybackActivity.class);
                intent.putExtra("animationUrl", url);
                startActivity(intent);
            }
        }
    }

    /**
     * 设置运动数据可见
     */
    private void changeSkiDataToCanVisible(final long skiDataId) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "");
        skiDataApi.changeSkiDataToCanVisible(skiDataId, new HttpCallback() {
            @Override
            public void onSuccess(NetMessage message) {
                // On success the local copy is marked visible. A broadcast carrying the session id
                // as a long lets any registered receiver update its own copy.
                if (message.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
                    skiData.setSkiDataCanVisible(true);
                    Intent intent = new Intent();
                    intent.setAction(BroadcastAction.ACTION_UPDATE_VISIBLE);
                    intent.putExtra("skiDataId", skiData.getId().longValue());
                    sendBroadcast(intent);
                    T.showShort(SportDetailActivity.this, R.string.share_success);
                } else {
                    T.showShort(SportDetailActivity.this, message.getMsg());
                }
            }

            @Override
            public void onError(int resId) {
                T.showShort(SportDetailActivity.this, resId);
            }

            @Override
            public void onFinish() {
                // The dialog is dismissed here rather than in onSuccess or onError, so it closes
                // whichever way the request ends.
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results coming back from share platforms' screens are forwarded to the Umeng SDK, which
        // then calls umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 友盟第三方分享回调接口
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Each message puts the platform name before the localized result text, for example
            // the platform followed by the share-success string.
            T.showShort(SportDetailActivity.this, platform + getString(R.string.share_success));
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(SportDetailActivity.this, platform + getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
            t.printStackTrace();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(SportDetailActivity.this, platform + getString(R.string.share_cancel), Toast.LENGTH_SHORT).show();
        }
    };
}
