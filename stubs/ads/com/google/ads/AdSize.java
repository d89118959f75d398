// Stand-in for the ad service's AdSize: the ad service is not rebuilt here.
package com.google.ads;

public class AdSize
{
	/** A banner is 50 dp high. */
	public static final AdSize BANNER = new AdSize(50);

	private final int height;

	private AdSize(int height)
	{
		this.height = height;
	}

	public int getHeight()
	{
		return height;
	}
}
