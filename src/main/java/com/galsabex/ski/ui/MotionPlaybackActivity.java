/*
 * Plays back a motion animation by loading a web page whose address arrives in the Intent's
 * "animationUrl" extra. The WebView keeps followed links inside itself and runs with JavaScript
 * and DOM storage on and zoom off. Its default zoom is picked by screen density. Its onResume,
 * onPause and destroy calls follow the activity's lifecycle, and a back image closes the screen.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galsabex.ski.R;

/**
 * 运动回放
 */
public class MotionPlaybackActivity extends Activity implements View.OnClickListener{

    // Data
    private String url;

    // View
    private ImageView backIv;
    private WebView sportDetailWv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_playback);

        initData();
        initView();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 获取动画的url
        url = getIntent().getStringExtra("animationUrl");
    }

    /**
     * 初始化view
     */
    private void initView() {
        backIv = findViewById(R.id.imageView_back);
        backIv.setOnClickListener(this);

        sportDetailWv = findViewById(R.id.webView_sport_detail);
        initWebView();
        // 设置WebView点击链接在自己的WebView中进行
        sportDetailWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }


    /**
     * 加载网页动画
     */
    private void initWebView() {
        // 加载动画
        sportDetailWv.loadUrl(url);
        WebSettings settings = sportDetailWv.getSettings();
        settings.setJavaScriptEnabled(true); // 启用JS脚本
        sportDetailWv.getSettings().setSupportZoom(false);
        sportDetailWv.getSettings().setBuiltInZoomControls(false);
        sportDetailWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        sportDetailWv.getSettings().setDomStorageEnabled(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        // High density and above use FAR, exactly medium density uses MEDIUM, and anything else,
        // such as low density, falls to CLOSE.
        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            sportDetailWv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            sportDetailWv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else {
            sportDetailWv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }
    }

    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {

        if (v == backIv) {
            // 返回到上一页面
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        sportDetailWv.onResume();
    }

    @Override
    protected void onPause() {
        // Forwards the pause so the WebView can suspend its processing while the screen is hidden.
        sportDetailWv.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView when the screen is destroyed.
        sportDetailWv.destroy();
        super.onDestroy();
    }
}
