/*
 * Shows the device's photo folders as a two-column grid of covers and opens a folder's own photo
 * grid when a cell is tapped. Each onResume asks PhotoListReader for photos grouped by folder. The
 * callback swaps in the new list, refreshes the adapter and only then attaches the adapter as the
 * grid's scroll listener. getView only inflates and sizes cells and writes their labels. Covers
 * and the folder tag that the click handler reads are bound in fillConvertView, which is driven by
 * the scroll callbacks. The thumbnail cache is cleared on every pause.
 */
package com.selvarix.timelinealbum.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.UnitFixer;
import com.selvarix.timelinealbum.logic.photo.Dir;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoBitmapCache;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;

import java.util.ArrayList;
import java.util.List;

public class SysAlbumsActivity extends BaseActivity {


	private GridView gridViewAlbum;

	private GridViewAlbumAdapter adapter;
	/**
	 * Starts empty, so the grid shows nothing until the reader's callback assigns a new list. The
	 * adapter reads this field directly, so reassigning it and calling notifyDataSetChanged is
	 * enough.
	 */
	private List<Dir> dirs=new ArrayList<Dir>();
	private TextView title;
	
	/**
	 * Hides both header buttons and keeps the title view. The title text is set only once the
	 * folder list arrives.
	 */
	private void setHeader(){
		final View pageHeader=findViewById(R.id.page_header2);
		final View backButton=pageHeader.findViewById(R.id.button1);
		final View rightButton=pageHeader.findViewById(R.id.button2);
		backButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		title=(TextView) pageHeader.findViewById(R.id.textView1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys);
		gridViewAlbum = (GridView) findViewById(R.id.gridViewAlbum);
		setHeader();
		adapter=new GridViewAlbumAdapter(this);
		gridViewAlbum.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the grid is rebuilt from a fresh folder list each time the
		// screen returns.
		PhotoListReader.getInstance().getPhotosGroupByFolder(this, new CompleteCallback<List<Dir>>() {
			@Override
			public void callback(List<Dir> obj) {
				dirs=obj;
				adapter.notifyDataSetChanged();
				gridViewAlbum.setOnScrollListener(adapter);
				title.setText(R.string.menu_sys);
			}
		});
		
	}

	@Override
	protected void onPause() {
		// Cached thumbnails are dropped here. Covers are loaded again through fillConvertView
		// after the next scroll callback.
		PhotoBitmapCache.getThumbPicCache().clearAll();
		super.onPause();
	}
	
	/**
	 * A single object serves as both data adapter and scroll listener. The scroll callbacks record
	 * the visible window and the scroll state, and fillConvertView reads them to bind covers.
	 */
	private class GridViewAlbumAdapter extends BaseAdapter implements OnScrollListener{
		/**
		 * 记录可见视图数
		 */
		private int visibleItemCount;
		/**
		 * 第一个可见项索引
		 */
		private int firstVisibleItem;
		/**
		 * 记录滑动状态
		 */
		private int scrollState;
		
		/**
		 * Stays true until the first scroll-state change. Until then every visible cover loads
		 * whatever the scroll state is. This adapter never sets it back to true.
		 */
		private boolean isFirstRun = true;
		
		private Activity activity;
		
		public GridViewAlbumAdapter(Activity activity){
			this.activity=activity;
		}
		
		@Override
		public int getCount() {
			return dirs.size();
		}

		@Override
		public Dir getItem(int pos) {
			return dirs.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.layout_sysitem, null);
				// Square cell side in pixels. On a 1080 px wide screen where dp2px(21) gives 63,
				// it is (1080-63)/2 = 508 after integer division.
				int width=(UnitFixer.getInstance(activity).getScreenWidth()- UnitFixer.getInstance(activity).dp2px(21))/2;
				final ViewHolder tag = new ViewHolder();
				tag.image=(ImageView)convertView.findViewById(R.id.imageViewAlbumCover1);
				tag.image.setScaleType(ScaleType.CENTER_CROP);
				tag.text=(TextView)convertView.findViewById(R.id.textViewAlbum);
				tag.image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
				convertView.setTag(tag);
				// Attached once per inflated cell. It reads the folder from the image tag at tap
				// time, so a recycled cell opens the folder last bound to it. A cell with no tag
				// yet ignores taps.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Dir dir=(Dir)(tag.image.getTag(R.string.photolisttag));
						if(dir!=null){
							Intent intent=new Intent(SysAlbumsActivity.this, SysPhotosActivity.class);
							intent.putExtra("the_dir", dir.getPath());
							startActivity(intent);
						}
					}
				});
			}
			Dir dir=getItem(position);
			// Names longer than 14 characters are cut and marked. "Screenshots from phone" becomes
			// "Screenshots fr... (N)", with N taken from getPhotosSize. Shorter names are shown
			// whole.
			int len=dir.getName().length()>14?14:dir.getName().length();
			String limited=dir.getName().length()>14?"...":"";
			ViewHolder viewHolder=(ViewHolder)convertView.getTag();
			viewHolder.text.setText(String.format("%s%s (%s)",dir.getName().substring(0, len),limited, dir.getPhotosSize()));
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			fillConvertView(view);
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			isFirstRun = false;
			fillConvertView(view);
		}
		
		/**
		 * getChildAt indexes only the visible children, so child i holds position
		 * firstVisibleItem+i. With first=6 and count=4, children 0 to 3 show folders 6 to 9.
		 * Indices outside dirs are skipped.
		 */
		private void fillConvertView(AbsListView view){
			/* 遍历所有的可见项 */
			for (int i = 0; i < visibleItemCount; i++) {
                int idx = firstVisibleItem + i;
                /* 检查其有效性 */
                if (idx < 0 || idx >= dirs.size()) {
                    continue;
                }
                /* 得到这一项的视图 */
                View convertView = view.getChildAt(i);
				ViewHolder tag = (ViewHolder) convertView.getTag();
				// The placeholder is reset first so a recycled cell does not keep another folder's
				// cover when loading is skipped below.
				tag.image.setImageDrawable(getResources().getDrawable(R.drawable.blank_empty));
				Dir dir = getItem(idx);
				// The dir tag is set before any cell is skipped, so a tap opens the dir shown.
				tag.image.setTag(R.string.photolisttag, dir);
				// Secure dirs always show a fixed cover and never load a photo thumbnail.
				if (dir.isSecureDir()) {
					tag.image.setImageDrawable(getResources().getDrawable(R.drawable.zip_cover));
					continue;
				}
				Photo photo = dir.getCover();
				// A folder with no cover keeps the blank placeholder.
				if(photo == null){
					continue;
				}
				// Name and count are rebound together with the cover.
				if (isFirstRun 
						|| scrollState == OnScrollListener.SCROLL_STATE_IDLE
						|| photo.isInCache()) {
					int len=dir.getName().length()>14?14:dir.getName().length();
					String limited=dir.getName().length()>14?"...":"";
					tag.text.setText(String.format("%s%s (%s)",dir.getName().substring(0, len),limited, dir.getPhotosSize()));
					photo.setThumbBitmapInto(tag.image);
				}				
			}
		}
		
		private class ViewHolder{
			ImageView image;
			TextView text;
		}
	}

}
