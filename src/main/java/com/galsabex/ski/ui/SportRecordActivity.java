/*
 * Runs one ski recording session: on open it reads the stored account, shows a "locating" progress
 * dialog and starts LocationService, then fills the statistics panel from the service's update
 * broadcasts. A one-second Timer posts to a main-thread Handler, which refreshes the elapsed-time
 * label between broadcasts. The start button clears the session data and restarts the service. The
 * stop button stops the service and, if any points were collected, uploads the points and
 * statistics and then opens SportDetailActivity with the server's result. A location-failure
 * broadcast or a cancelled progress dialog stops the service and resets the buttons.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsabex.ski.R;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.PointDataCollection;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.dialog.PromptDialog;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.service.LocationService;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.PreferencesHelper;
import com.galsabex.ski.util.T;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.x;

/**
 * 运动记录
 *
 */
public class SportRecordActivity extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener {
	private ImageView backIv;
	private ImageView headIv;
	private TextView nameTv;
	private TextView addressTv;
	private ScrollView dataSv;
	private TextView moveDistanceTv, upslopeDistanceTv, downhillDistanceTv, glideDropTv, maxSlopeTv;
	private TextView averageSlopeTv, averageSpeedTv, maxSpeedTv, sportTimeTv;
	private ImageView startRecordIv, stopRecordIv;

	/**
	 * Unit suffixes loaded from string resources in initData; updateSportInfo appends them to the
	 * raw numbers.
	 */
	private String speed;
	private String kilometre;
	private String metre;
	private String degrees;

	/**
	 * Parsed from the JSON stored under KEY_ACCOUNT; initView reads the head image URL and names
	 * from it, so that preference must hold a valid account before this screen opens.
	 */
	private Account account;
	/**
	 * Replaced wholesale by each update broadcast and reset on every start; uploadSkiData runs
	 * only when it holds at least one point.
	 */
	private PointDataCollection pointLists = new PointDataCollection();
	private SkiData skiData = new SkiData();
	private ProgressDialog progressDialog;
	private PromptDialog promptDialog;
	/**
	 * Schedules task every second from onCreate; it is cancelled when an upload begins and again
	 * in onDestroy.
	 */
	private Timer timer = new Timer();
	private SkiDataApi skiDataApi = new SkiDataApi();
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport_record);

		initData();

		initView();

		initListener();

		// Both receivers are registered here and unregistered on several exit paths (back,
		// successful upload, onDestroy), which is why each unregistration is wrapped in a
		// try/catch.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastAction.ACTION_UPDATE_SKI_DATA);
		registerReceiver(updateSkiReceiver, filter);

		IntentFilter locationFaildFilter = new IntentFilter();
		locationFaildFilter.addAction(BroadcastAction.ACTION_LOCATION_FAILD);
		registerReceiver(locationFaildReceiver, locationFaildFilter);

		// First run after 1 s, then every 1 s; the task runs on the Timer's own thread, so it only
		// posts a message to handler.
		timer.schedule(task, 1000, 1000);
	}

	private void initData() {
		speed = getString(R.string.speed);
		kilometre = getString(R.string.kilometre);
		metre = getString(R.string.metre);
		degrees = getString(R.string.degrees);

		String jsonStr = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
		account = gson.fromJson(jsonStr, Account.class);
	}

	private void initView() {
		backIv = findViewById(R.id.imageView_back);
		headIv = findViewById(R.id.imageView_head);
		// Loads the account's head image into headIv through xUtils, with ic_default_head as the
		// placeholder.
		x.image().bind(headIv, account.getHeadImgUrl(), ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));

		nameTv = findViewById(R.id.textView_name);
		// The nickname is preferred; the username is shown when the nickname is null or empty.
		if (TextUtils.isEmpty(account.getNickname())) {
			nameTv.setText(account.getUsername());
		} else {
			nameTv.setText(account.getNickname());
		}

		addressTv = findViewById(R.id.textView_address);
		dataSv = findViewById(R.id.scrollView_data);
		moveDistanceTv = findViewById(R.id.textView_move_distance);
		upslopeDistanceTv = findViewById(R.id.textView_upslope);
		downhillDistanceTv = findViewById(R.id.textView_downhill);
		glideDropTv = findViewById(R.id.textView_glide_drop);
		maxSlopeTv = findViewById(R.id.textView_max_slope);
		averageSlopeTv = findViewById(R.id.textView_average_slope);
		averageSpeedTv = findViewById(R.id.textView_average_speed);
		maxSpeedTv = findViewById(R.id.textView_max_speed);
		sportTimeTv = findViewById(R.id.textView_sport_time);
		startRecordIv = findViewById(R.id.imageView_start_record);
		stopRecordIv = findViewById(R.id.imageView_stop_record);

		// Stays up until the first update or failure broadcast dismisses it; cancelling it with
		// back triggers onCancel.
		progressDialog = ProgressDialog.show(this, "", "定位中...");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		Intent intent = new Intent(this, LocationService.class);
		startService(intent);
	}

	private void initListener() {
		backIv.setOnClickListener(this);
		startRecordIv.setOnClickListener(this);
		stopRecordIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backIv) {
			// 返回键
			try {
				unregisterReceiver(updateSkiReceiver);
				unregisterReceiver(locationFaildReceiver);
			} catch (IllegalArgumentException e) {
			}

			Intent intent = new Intent(this, LocationService.class);
			stopService(intent);

			finish();
		} else if (v == startRecordIv) {
			// 开始运动
			if (!isGpsEnable()) {
				if (promptDialog == null) {
					promptDialog = new PromptDialog(this);
				}
				promptDialog.setContent(getString(R.string.gps));
				promptDialog.show();
			} else {
				// 清空数据
				pointLists = new PointDataCollection();
				skiData = new SkiData();
				startRecordIv.setVisibility(View.GONE);
				stopRecordIv.setVisibility(View.VISIBLE);

				if (dataSv.getVisibility() == View.GONE) {
					dataSv.setVisibility(View.VISIBLE);
				}

				// The field now points at the new dialog, and the receivers dismiss whichever
				// dialog the field holds.
				progressDialog = ProgressDialog.show(this, "", "定位中...");
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(this);

				Intent intent = new Intent(this, LocationService.class);
				startService(intent);
			}
		} else if (v == stopRecordIv) {
			// 结束运动
			Intent intent = new Intent(this, LocationService.class);
			// The service is stopped before the check, so no further updates replace pointLists
			// during the upload.
			stopService(intent);

			// With no points, the session is not uploaded: a toast is shown, the buttons are reset
			// and the timer keeps running.
			if (pointLists.getDatas() != null && pointLists.getDatas().size() > 0) {
				// 停止计时
				timer.cancel();
				uploadSkiData();
			} else {
				T.showShort(this, R.string.no_ski_data);
				startRecordIv.setVisibility(View.VISIBLE);
				stopRecordIv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 判断GPS定位是否打开
	 * 
	 * @return
	 */
	private boolean isGpsEnable() {
		// Only the GPS provider is checked; network-based location being on does not count.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 更新数据
	 */
	private void updateSportInfo() {
		// Distances get the metre suffix, slopes the degrees suffix and speeds the speed suffix;
		// the values are printed as the bean returns them.
		addressTv.setText(skiData.getSkiFieldName());
		moveDistanceTv.setText(skiData.getMovedDistance() + metre);
		upslopeDistanceTv.setText(skiData.getUpSlopeDistance() + metre);
		downhillDistanceTv.setText(skiData.getDownSlopeDistance() + metre);
		glideDropTv.setText(skiData.getTheDrop() + metre);
		maxSlopeTv.setText(skiData.getTheMaxSlope() + degrees);
		averageSlopeTv.setText(skiData.getTheMixSlope() + degrees);
		averageSpeedTv.setText(skiData.getAverageSpeed() + speed);
		maxSpeedTv.setText(skiData.getTheMaxSpeed() + speed);
		sportTimeTv.setText(getTime(skiData.getExerciseTime()));
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, for example 3725000 gives 1 h
	 * (3600000), then 125000 gives 2 min (120000), then 5000 gives 5 s, so the result is "1:2:5".
	 */
	private String getTime(long time) {
		int hour = (int) (time / (60 * 60 * 1000));
		time = time % (60 * 60 * 1000);
		int minute = (int) (time / (60 * 1000));
		time = time % (60 * 1000);
		int second = (int) (time / 1000);
		// There is no zero padding: 65000 ms gives "0:1:5".
		return hour + ":" + minute + ":" + second;
	}

	/**
	 * 上传滑雪数据
	 */
	private void uploadSkiData() {
		String jsonStr = PreferencesHelper.get(this).getString(PreferencesKey.KEY_ACCOUNT);
		// The account is read again from preferences so the upload carries the stored account id.
		Account account = gson.fromJson(jsonStr, Account.class);

		pointLists.setAccountId(account.getId());
		// Blank progress dialog; onFinish dismisses it whatever the outcome.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "");

		// Points and statistics are sent as two separate JSON strings.
		skiDataApi.uploadPointDataCollection(gson.toJson(pointLists), gson.toJson(skiData), new HttpCallback() {
			@Override
			public void onSuccess(NetMessage response) {
				if (response.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
					// The server's SkiData replaces the local copy and is passed to the detail
					// screen as a serializable extra.
					skiData = gson.fromJson(response.getData("SkiData"), SkiData.class);
					T.showShort(SportRecordActivity.this, R.string.upload_skidata_success);
					try {
						// The receivers are unregistered before finish so no broadcast reaches a
						// closing activity; the repeat in onDestroy then falls into its catch.
						unregisterReceiver(updateSkiReceiver);
						unregisterReceiver(locationFaildReceiver);
					} catch (IllegalArgumentException e) {
					}

					Intent intent = new Intent(SportRecordActivity.this, SportDetailActivity.class);
					intent.putExtra("skiData", skiData);
					startActivity(intent);

					finish();
				} else {
					// On a non-success code the server's message is shown and the activity stays
					// open.
					T.showShort(SportRecordActivity.this, response.getMsg());
				}
			}

			@Override
			public void onError(int stringId) {
				T.showShort(SportRecordActivity.this, stringId);
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 刷新数据广播
	 */
	private BroadcastReceiver updateSkiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first data broadcast ends the locating dialog.
			progressDialog.dismiss();
			// Both objects are replaced from the extras, so the service's broadcast must carry
			// both "skiData" and "pointLists".
			skiData = (SkiData) intent.getSerializableExtra("skiData");
			pointLists = (PointDataCollection) intent.getSerializableExtra("pointLists");
			updateSportInfo();
		}
	};

	/**
	 * 定位失败广播
	 */
	private BroadcastReceiver locationFaildReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A location failure ends the session: the dialog is dismissed, the service stopped,
			// the buttons reset and a prompt shown.
			progressDialog.dismiss();

			Intent serviceIntent = new Intent(SportRecordActivity.this, LocationService.class);
			stopService(serviceIntent);

			startRecordIv.setVisibility(View.VISIBLE);
			stopRecordIv.setVisibility(View.GONE);

			// 提示定位失败
			if (promptDialog == null) {
				promptDialog = new PromptDialog(SportRecordActivity.this);
			}
			promptDialog.setContent(getString(R.string.location_faild));
			promptDialog.show();
		}
	};

	// 定时器
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Message 0 moves the work to the main thread, because views may only be touched
			// there.
			handler.sendEmptyMessage(0);
		}
	};

	// 实例化Handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Shows the live elapsed time only once a start time above zero has arrived; the
				// next broadcast overwrites it with the bean's exercise time.
				if (sportTimeTv != null && skiData.getStartSkiTime() > 0) {
					sportTimeTv.setText(getTime(System.currentTimeMillis() - skiData.getStartSkiTime()));
				}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same shutdown as the on-screen back button: unregister receivers, stop the service,
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键
			try {
				unregisterReceiver(updateSkiReceiver);
				unregisterReceiver(locationFaildReceiver);
			} catch (IllegalArgumentException e) {
			}

			Intent intent = new Intent(this, LocationService.class);
			stopService(intent);

			finish();
			// Returning true consumes the key so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Called when the locating dialog is cancelled: the service stops and the start button
		// returns, while any shown statistics stay visible.
		Intent intent = new Intent(this, LocationService.class);
		stopService(intent);
		startRecordIv.setVisibility(View.VISIBLE);
		stopRecordIv.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so it no longer posts to handler after the activity is gone.
		timer.cancel();
		try {
			unregisterReceiver(updateSkiReceiver);
			unregisterReceiver(locationFaildReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

}
