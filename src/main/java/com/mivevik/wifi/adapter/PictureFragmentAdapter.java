/*
 * Pager adapter whose tab titles carry an icon in front of the text. The icons, fragments and
 * titles are parallel sequences indexed by page position.
 */
package com.mivevik.wifi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.List;

public class PictureFragmentAdapter extends FragmentPagerAdapter {
	
	private int[] icons;
	private List<Fragment> fragments;
	private List<String> titles;
	private Context context;
	protected PictureFragmentAdapter() {
		super(null);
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
		Drawable drawable = context.getResources().getDrawable(icons[position]);
		// Bounds are set to the drawable's intrinsic size before it is wrapped in an ImageSpan,
		// since a drawable with empty bounds draws at zero size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		SpannableString spannableString = 
				new SpannableString("  " + titles.get(position));
		ImageSpan span = new ImageSpan(drawable , ImageSpan.ALIGN_BOTTOM);
		spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
}
