/*
 * Pre-start screen for a ski session: tapping start checks that GPS is on, then runs a visible
 * countdown through the inner TimeCount. Each tick shows the next value, and after "Go!" the next
 * tick opens SportRecordActivity and cancels the countdown. With GPS off, a lazily created prompt
 * is shown instead.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.dialog.PromptDialog;
import com.galsabex.ski.util.CountDownTimerUtil;

/**
 * 准备开始滑雪
 *
 */
public class StartSkiSportActivity extends Activity implements View.OnClickListener {
	private ImageView backIv, startIv;
	private TextView countdownTv;

	private PromptDialog promptDialog;

	/**
	 * Next value shown by onTick; decremented on every tick and reset to 3 when the countdown
	 * ends, so it can be run again.
	 */
	private int countdown = 3;
	private TimeCount timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_ski_sport);

		initData();

		initView();

		initListener();
	}

	private void initData() {
		// 计时10秒，每秒回调一次onTick
		timeCount = new TimeCount(10 * 1000, 1000);
	}

	private void initView() {
		backIv = findViewById(R.id.imageView_back);
		startIv = findViewById(R.id.imageView_start);
		countdownTv = findViewById(R.id.textView_countdown);
	}

	private void initListener() {
		backIv.setOnClickListener(this);
		startIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backIv) {
			finish();
		} else if (v == startIv) {
			// 开始滑雪
			if (!isGpsEnable()) {
				if (promptDialog == null) {
					promptDialog = new PromptDialog(this);
					// The content is set only once because the same GPS message is reused on every
					// show.
					promptDialog.setContent(getString(R.string.gps));
				}
				promptDialog.show();
			} else {
				countdownTv.setVisibility(View.VISIBLE);
				// Shows "3" immediately on tap, before the first tick.
				countdownTv.setText(countdown + "");
				timeCount.start();
			}
		}
	}

	/**
	 * 判断GPS定位是否打开
	 * 
	 * @return
	 */
	private boolean isGpsEnable() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onDestroy() {
		timeCount.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimerUtil {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			Intent intent = new Intent(StartSkiSportActivity.this, SportRecordActivity.class);
			startActivity(intent);
			countdownTv.setVisibility(View.GONE);
			countdown = 3;
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Traced from 3: ticks show 3, 2, 1, then "Go!", after which countdown is -1 and the
			// next tick launches the record screen and cancels.
			if (countdown == -1) {
				timeCount.onFinish();
				timeCount.cancel();
			} else if (countdown == 0) {
				countdownTv.setText("Go!");
				countdown--;
			} else {
				countdownTv.setText(countdown-- + "");
			}
		}
	}

}
