package com.galsabex.ski.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * ViewPager 的页面: one fragment per page, the tab title from the same index of titles.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private Fragment[] fragments;
	private String[] titles;

	public FragmentAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
