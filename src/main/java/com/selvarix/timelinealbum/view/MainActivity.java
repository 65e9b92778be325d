package com.selvarix.timelinealbum.view;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.encryption.SecureAlbum;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;

/**
 * The launcher: sets the caches, watchers and photo groups going, then shows the timeline, the
 * albums and the settings as tabs.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		Photo.setCacheDir(getCacheDir());
		PhotoListReader.watch(context);
		SecureAlbum.watch(context);
		// Fills the groups that the by-date and by-folder readers wait on.
		PhotoListReader.getInstance().getPhotosGroup(context, null);

		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.menu_tl, TimelineAlbumsActivity.class);
		addTab(tabHost, R.string.menu_sys, SysAlbumsActivity.class);
		addTab(tabHost, R.string.menu_set, SettingsActivity.class);
	}

	private void addTab(TabHost tabHost, int label, Class<?> activity) {
		String text = getString(label);
		tabHost.addTab(tabHost.newTabSpec(text).setIndicator(text).setContent(new Intent(this, activity)));
	}
}
