/*
 * Contract for the object GalleryActivity reads from Session: fetchData receives the activity's
 * pager, title, lists and progress and info views, and setBackButton sets up the back button for a
 * photo.
 */
package com.selvarix.timelinealbum.view;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.view.GalleryActivity.PageViewHolder;

import java.util.List;

public interface GalleryFetchDataAdapter {

	void fetchData(LayoutInflater inflater, ViewPager viewPager,
			TextView title, Photo selectedPhoto, List<Photo> allPhotos,
			List<PageViewHolder> viewsList,
			View pbar, View infobar);
	
	void setBackButton(Button backBtn, Photo clickedPhoto);

}
