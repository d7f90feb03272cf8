/*
 * Runs the same launcher flow with the "clear" layout and a translucent fullscreen theme, and it
 * skips the extra dex load, so startup finishes synchronously inside onCreate.
 */
package com.privotix.unityplugin;

import android.os.Bundle;

public class MobaGameMainActivityTransparent extends MobaGameMainActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int GetLayout() {
		mLoadintLayout = getResources().getIdentifier("clear", "layout", getPackageName());

		return mLoadintLayout;
	}

	@Override
	protected int GetThemeStyle() {
		mThemeStyle = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

		return mThemeStyle;
	}

	@Override
	protected boolean NeedImportDex() {
		return false;
	}
}
