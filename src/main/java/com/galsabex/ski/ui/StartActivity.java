/*
 * Splash screen that races a minimum 3-second display against an automatic login with the stored
 * phone and password. Each side records its completion in flags, and whichever finishes last opens
 * MainActivity when login succeeded or LoginActivity otherwise. isSkip ensures navigation happens
 * only once. A failed login clears the stored account, phone and password.
 */
package com.galsabex.ski.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.galsabex.ski.R;
import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.constant.PreferencesKey;
import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpConstant;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.util.PreferencesHelper;

/**
 * 启动Activity
 *
 */
public class StartActivity extends Activity {
	private Handler handler = new Handler();
	/**
	 * netSkip: the login has finished or was skipped; hasAccount: its result; timeSkip: 3 s have
	 * passed; isSkip: navigation has already happened.
	 */
	private boolean netSkip = false;
	private boolean hasAccount = false;
	private boolean timeSkip = false;
	private boolean isSkip = false;

	private AccountApi api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launcher start of an activity that is not the task root means the app is already
		// running, so this copy closes instead of showing a second splash.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		setContentView(R.layout.activity_start);
		
		initData();
	}

	private void initData() {
		api = new AccountApi();
		// Starts the minimum 3-second wait in parallel with the login.
		handler.postDelayed(timerRunnable, 3000);

		final String phone = PreferencesHelper.get(this).getString(PreferencesKey.KEY_PHONE);
		final String password = PreferencesHelper.get(this).getString(PreferencesKey.KEY_PASSWORD);
		// A login is attempted only when both the phone and the password are stored.
		if (!(TextUtils.isEmpty(phone) || TextUtils.isEmpty(password))) {
			api.login(phone, password, new HttpCallback() {
				@Override
				public void onSuccess(NetMessage netMessage) {
					netSkip = true;
					if (netMessage.getCode() == HttpConstant.VALUE.RESULT_SUCCESS) {
						hasAccount = true;
						final String json = netMessage.getData();
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_ACCOUNT, json);
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PHONE, phone);
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PASSWORD, password);

						// Navigates only if the 3 s have already passed; otherwise timerRunnable
						// does it when it fires.
						if (timeSkip && !isSkip) {
							Intent intent = new Intent(StartActivity.this, MainActivity.class);
							startActivity(intent);
							isSkip = true;
							finish();
						}
					} else {
						hasAccount = false;
						// 登录失败
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_ACCOUNT, "");
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PHONE, "");
						PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PASSWORD, "");

						if (timeSkip && !isSkip) {
							Intent intent = new Intent(StartActivity.this, LoginActivity.class);
							startActivity(intent);
							isSkip = true;
							finish();
						}
					}
				}

				@Override
				public void onError(int stringId) {
					netSkip = true;
					hasAccount = false;
					// 登录失败
					PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_ACCOUNT, "");
					PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PHONE, "");
					PreferencesHelper.get(StartActivity.this).put(PreferencesKey.KEY_PASSWORD, "");

					if (timeSkip && !isSkip) {
						Intent intent = new Intent(StartActivity.this, LoginActivity.class);
						startActivity(intent);
						isSkip = true;
						finish();
					}
				}

				@Override
				public void onFinish() {

				}
			});
		} else {
			// Without credentials the timer goes straight to LoginActivity after 3 s.
			netSkip = true;
			hasAccount = false;
		}
	}

	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			timeSkip = true;
			// If the login is still running, nothing happens here; the login callback navigates
			// later because timeSkip is now true.
			if (!isSkip && netSkip && hasAccount) {
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				isSkip = true;
				finish();
			} else if (!isSkip && netSkip && !hasAccount) {
				Intent intent = new Intent(StartActivity.this, LoginActivity.class);
				startActivity(intent);
				isSkip = true;
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes the pending runnable so a closed splash cannot start another activity.
		handler.removeCallbacks(timerRunnable);
		super.onDestroy();
	}
}
