/*
 * Reports each resume and pause to the MobileProbe SDK before the Activity handler runs, for every
 * subclass.
 */
package com.selvarix.timelinealbum.view;

import android.app.Activity;

import com.cnzz.mobile.android.sdk.MobileProbe;

public abstract class BaseActivity extends Activity{

	@Override
	protected void onResume() {
		MobileProbe.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}
	
	
}
