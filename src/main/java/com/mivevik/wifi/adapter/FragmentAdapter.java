/*
 * Backs a pager with a fixed list of fragments and a matching list of tab titles, both read by
 * page position. getCount counts only the fragments while getPageTitle indexes the titles, so the
 * two lists must have the same length.
 */
package com.mivevik.wifi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 
 * 此类介绍
 * 		主页tab页面的适配器
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;
	private List<String> titles;
	
	public FragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragments,
			List<String> titles) {
		super(fragmentManager);
		this.fragments = fragments;
		this.titles = titles;
	}
	@Override
	public int getCount() {
		return fragments.size();
	}
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
