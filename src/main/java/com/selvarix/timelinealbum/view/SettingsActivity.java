/*
 * Shows the settings layout and logs creation and each resume. Analytics reporting comes from
 * BaseActivity, whose onResume runs first through super.
 */
package com.selvarix.timelinealbum.view;

import android.os.Bundle;
import android.util.Log;

import com.selvarix.timelinealbum.R;

public class SettingsActivity extends BaseActivity {
	

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_set);
		
		Log.i("TimelineAlbum", "setting activity onCreate ...");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		Log.i("TimelineAlbum", "setting activity onResume ...");
	}

}
