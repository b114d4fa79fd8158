/*
 * Feeds a ViewPager with tabs registered through addTab. Each tab keeps a title, a fragment class
 * and an argument bundle, and a fragment is built from these only when the pager asks for that
 * position.
 */
package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {

	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private final Context context;

	public FragmentTabAdapter(final AppCompatActivity activity) {
		super(activity.getSupportFragmentManager());
		this.context = activity;
	}

	/**
	 * Notifying after the append lets an attached pager pick up the new count; tabs are only
	 * appended, so existing positions keep their index.
	 */
	public void addTab(final String title, final Class<?> fClass, final Bundle args) {
		final TabInfo tabInfo = new TabInfo(title, fClass, args);
		tabs.add(tabInfo);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(final int position) {
		final TabInfo info = tabs.get(position);
		// Each call creates a new instance by class name with the stored args;
		// FragmentPagerAdapter calls this only for positions it holds no fragment for yet.
		return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return tabs.get(position).title;
	}

	class TabInfo {
		private final String title;
		private final Class<?> fragmentClass;
		private final Bundle args;

		TabInfo(final String title, final Class<?> fragmentClass, final Bundle args) {
			this.title = title;
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}
}
