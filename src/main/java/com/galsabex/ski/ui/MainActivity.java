/*
 * Hosts two tabs, home and mine, as fragments that are added once to a shared container and
 * switched by hiding and showing rather than replacing. On a fresh start both fragments are
 * created. After recreation, the same instances are recovered from the saved state using
 * class-name keys written in onSaveInstanceState. currentTabIndex and index track the shown tab,
 * and the bottom buttons' selected state mirrors them. An image button starts the ski sport
 * screen, and the back key sends the app to the background.
 */
package com.galsabex.ski.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galsabex.ski.R;
import com.galsabex.ski.fragment.HomeFragment;
import com.galsabex.ski.fragment.MineFragment;

/**
 * 【登录后主界面】
 */
public class MainActivity extends FragmentActivity {

    /*子页面*/
    private Fragment[] fragments;
    private HomeFragment homeFragment;   // 首页
    private MineFragment mineFragment;   // 我的
    /*上一次选中的子页面索引*/
    private int currentTabIndex;
    /*当前选中的子页面索引*/
    private int index;
    /*底部按钮*/
    private Button[] tabButtons;
    /*开启运动*/
    private ImageView sportRecordIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        // Reusing restored instances avoids putting duplicate fragments in the container, since
        // the FragmentManager brings back the old ones itself on recreation.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            mineFragment = new MineFragment();
        } else {
            homeFragment = (HomeFragment) fm.getFragment(savedInstanceState, HomeFragment.class.getName());
            mineFragment = (MineFragment) fm.getFragment(savedInstanceState, MineFragment.class.getName());
        }

        // 初始化视图
        initView();
        initListener();
    }

    /**
     * Fragment状态保存
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // These keys must match the ones used by the getFragment calls in onCreate.
        fm.putFragment(outState, HomeFragment.class.getName(), homeFragment);
        fm.putFragment(outState, MineFragment.class.getName(), mineFragment);
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        // 开启运动
        sportRecordIv = findViewById(R.id.imageView_sport_record);

        // 子页面tabs
        tabButtons = new Button[2];
        tabButtons[0] = findViewById(R.id.button_home);
        tabButtons[1] = findViewById(R.id.button_mine);
        // Starts on the home tab, matching currentTabIndex's initial value of 0.
        tabButtons[0].setSelected(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Array order defines the indices used by onTabClicked: 0 is home, 1 is mine.
        fragments = new Fragment[]{homeFragment, mineFragment};

        // After recreation isAdded is true, so the fragment is only shown; adding it again would
        // place a second copy in the container.
        if (homeFragment.isAdded()) {
            ft.show(homeFragment);
        } else {
            ft.add(R.id.fragment_container, homeFragment).show(homeFragment);
        }

        if (mineFragment.isAdded()) {
            ft.hide(mineFragment);
        } else {
            ft.add(R.id.fragment_container, mineFragment).hide(mineFragment);
        }

        // commit schedules the transaction, so the fragments appear when it runs rather than
        // immediately here.
        ft.commit();
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        sportRecordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, StartSkiSportActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * tab被选中
     * @param view
     */
    public void onTabClicked(View view) {
        // Any other id leaves index at its previous value, so the check below sees no change.
        switch (view.getId()) {
            case R.id.button_home: {
                index = 0;
                break;
            }
            case R.id.button_mine: {
                index = 1;
                break;
            }
            default:
                break;
        }

        // Switching only when the index differs means a repeat tap on the current tab runs no
        // transaction.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).hide(fragments[currentTabIndex]).commit();
        }
        tabButtons[currentTabIndex].setSelected(false);
        tabButtons[index].setSelected(true);
        // Recorded last so the next tap knows which fragment to hide and which button to deselect.
        currentTabIndex = index;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回桌面
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
