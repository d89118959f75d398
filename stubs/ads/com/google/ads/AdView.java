// Stand-in for the ad service's AdView: a plain grey banner as tall as its size, which loads nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.DKGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = (int) (getResources().getDisplayMetrics().density * adSize.getHeight() + 0.5f);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}

	public void loadAd(AdRequest request)
	{
	}

	public void destroy()
	{
	}
}
