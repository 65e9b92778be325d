/*
 * Shows the photos of one folder, chosen by the path in the "the_dir" extra, as a three-column
 * grid, and opens a full-screen gallery on tap. onResume reloads the grouped folder list. It picks
 * the folder whose path equals the extra, fills the header and the photo list, then attaches the
 * adapter as scroll listener. getView only inflates and sizes cells and records each thumbnail
 * ImageView. Thumbnails, the video icon and click handlers are bound in fillConvertView from the
 * scroll callbacks. A tap stores the photo and a GalleryFetchDataAdapter in the Session before
 * GalleryActivity starts.
 */
package com.selvarix.timelinealbum.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.CompleteCallbackTuple;
import com.selvarix.timelinealbum.logic.Session;
import com.selvarix.timelinealbum.logic.UnitFixer;
import com.selvarix.timelinealbum.logic.photo.Dir;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoBitmapCache;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;
import com.selvarix.timelinealbum.view.GalleryActivity.PageViewHolder;
import com.selvarix.timelinealbum.widget.MyImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SysPhotosActivity extends BaseActivity {

	
	private GridView gridView;
	private GridViewPhotoAdapter adapter;
	/**
	 * Empty until a folder matches. Both the grid adapter and the gallery's fetchData read this
	 * field.
	 */
	private List<Photo> photos=new ArrayList<Photo>();
	private Dir dir;
	private View pageHeader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sys_photos);
		gridView = (GridView) findViewById(R.id.gridViewPhotos);				
		pageHeader = findViewById(R.id.page_header3);
		adapter=new GridViewPhotoAdapter(this);
		gridView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extra must be present, because getExtras() is read without a check. The path is
		// matched against each folder's path with equals.
		final String theDirPath=getIntent().getExtras().getString("the_dir");
		PhotoListReader.getInstance().getPhotosGroupByFolder(this, new CompleteCallback<List<Dir>>() {
			@Override
			public void callback(List<Dir> dirs) {
				// If no folder matches, nothing changes: the grid stays empty, the header keeps
				// its layout text and no scroll listener is attached.
				for(Dir d : dirs){
					if(theDirPath.equals(d.getPath())){
						dir=d;
						// setHeader reads dir, so it runs only after a match.
						setHeader();
						photos=dir.getPhotos(true);
						adapter.notifyDataSetChanged();
						gridView.setOnScrollListener(adapter);
						break;
					}
				}
			}
		});		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Walks every thumbnail view this adapter has inflated. A view's drawing-cache bitmap is
		// recycled only when a photo is tagged on it and that photo is not in the cache. The
		// thumbnail cache itself is cleared after the loop.
		Iterator<ImageView> views = adapter.getImageViews().iterator();
		while(views.hasNext()){
			ImageView view=views.next();
			Photo photo = (Photo) view.getTag(R.string.imageviewphoto);
			Bitmap bmp = view.getDrawingCache();
			if(bmp!=null && photo != null && !photo.isInCache()){
				bmp.recycle();
			}
		}
		PhotoBitmapCache.getThumbPicCache().clearAll();
	}

	/**
	 * Requires dir to be set. The title joins name and count, for example "Camera(42)", and the
	 * back button finishes this activity.
	 */
	private void setHeader(){
		
		final Button backButton=(Button) pageHeader.findViewById(R.id.button1);
		final Button rightButton=(Button) pageHeader.findViewById(R.id.button2);
		final TextView title=(TextView) pageHeader.findViewById(R.id.textView1);
		
		backButton.setText(R.string.back);
		rightButton.setVisibility(View.GONE);
		title.setText(new StringBuilder()
			.append(dir.getName())
			.append("(")
			.append(dir.getPhotosSize())
			.append(")"));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_sys_photos, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all selections count as handled without any action.
		return true;
	}
	
	private class GridViewPhotoAdapter extends BaseAdapter implements OnScrollListener{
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
		 * Gains one entry per inflated cell and never loses any. onPause iterates it.
		 */
		private Set<ImageView> imageViews = new HashSet<ImageView>();
		
		public Set<ImageView> getImageViews(){
			return imageViews;
		}
		
		/**
		 * True at start and after every notifyDataSetChanged, false after any scroll-state change.
		 */
		private boolean isFirstRun = true;
		
		private Activity activity;
		public GridViewPhotoAdapter(Activity activity){
			this.activity=activity;
		}
		
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Photo getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.layout_sysphotoitem, null);
				// Cell side for three columns. With 1080 px and dp2px(22) giving 66, it is
				// (1080-66)/3 = 338.
				int w=(UnitFixer.getInstance(activity).getScreenWidth()-UnitFixer.getInstance(activity).dp2px(22))/3;
				ViewHolder hold=new ViewHolder();
				hold.imageView = (ImageView) convertView.findViewById(R.id.imageViewPhotoThumb);
				hold.imageView.setDrawingCacheEnabled(false);
				hold.imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
				hold.playerIcon=(ImageView)convertView.findViewById(R.id.imageViewPhotoThumbP);
				convertView.setTag(hold);
				imageViews.add(hold.imageView);
			}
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
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			isFirstRun = true;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			isFirstRun = false;			
			fillConvertView(view);
		}
		
		private void fillConvertView(AbsListView view){
			/*遍历所有的可见项*/
			for(int i=0;i<visibleItemCount;i++){
				// Child i maps to position firstVisibleItem+i, the same way as in the folder grid.
				// Positions outside photos are skipped.
				final int position=firstVisibleItem+i;
				if(position<0 || position>=photos.size() )continue;
				/*得到这一项的视图*/
				View convertView=view.getChildAt(i);			
				final ViewHolder viewHolder=(ViewHolder)convertView.getTag();
					viewHolder.playerIcon.setVisibility(View.INVISIBLE);
				// The icon and image are reset first so a recycled cell does not show the previous
				// photo when loading is skipped.
				viewHolder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.blank_empty));
				final Photo photo=getItem(position);
				if(!isFirstRun){
					// Once scrolling has been reported, a moving grid shows only cached
					// thumbnails. Skipped cells keep the placeholder.
					if(scrollState!=OnScrollListener.SCROLL_STATE_IDLE && 
							!photo.isInCache()){
						continue;
					}
					viewHolder.playerIcon.setVisibility(View.VISIBLE);
				}
				// The tag lets onPause find the photo behind each view.
				viewHolder.imageView.setTag(R.string.imageviewphoto, photo);
				photo.setThumbBitmapInto(viewHolder.imageView);
				// Icon visibility is finally decided by whether the photo is a video.
				if(photo.isVideo()){
					viewHolder.playerIcon.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.playerIcon.setVisibility(View.INVISIBLE);
				}
				// A new listener is created on each fill and captures this position's photo.
				viewHolder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Session.getSession().put("selected_photo", photo);
						// fetchData copies the whole current photo list and inflates one page
						// holder per photo. It moves the pager to the selected photo and loads a
						// large bitmap only for that page.
						GalleryFetchDataAdapter fetchDataAdapter = new GalleryFetchDataAdapter() {
							@Override
							public void fetchData(LayoutInflater inflater,
									ViewPager viewPager, final TextView title,
									final Photo selectedPhoto, List<Photo> allPhotos,
									List<PageViewHolder> viewsList, View pbar, View infobar) {
								allPhotos.clear();
								allPhotos.addAll(photos);
								viewsList.clear();
								for(int i=0;i<allPhotos.size();i++){
									RelativeLayout view=(RelativeLayout)inflater.inflate(R.layout.image_in_vp, null);
									MyImageView img=(MyImageView)view.findViewById(R.id.imageView1);
									PageViewHolder holder=new PageViewHolder();
									holder.photo = img;
									holder.playerIcon = (ImageView) view.findViewById(R.id.imageViewP);
									holder.layout=view;
									viewsList.add(holder);
								}
								// selectedPhoto must be in allPhotos. Otherwise indexOf returns -1
								// and viewsList.get(-1) throws.
								int i=allPhotos.indexOf(selectedPhoto);

								viewPager.setCurrentItem(i);
								// Video frames are switched to FIT_CENTER once the bitmap arrives.
								selectedPhoto.getLargeBitmap(viewsList.get(i).photo ,new CompleteCallbackTuple<Bitmap, ImageView>() {
										@Override
										public void callback(Bitmap bitmap,
												ImageView imageView) {
											imageView.setImageBitmap(bitmap);
											if(selectedPhoto.isVideo()){
												imageView.setScaleType(ScaleType.FIT_CENTER);
											}
										}
									});
								if(selectedPhoto.isVideo()){
									viewsList.get(i).playerIcon.setVisibility(View.VISIBLE);
								}
								else{
									viewsList.get(i).playerIcon.setVisibility(View.GONE);
								}
								// i is zero-based, so the third of 40 photos reads "3/40". The
								// info bar then gets the photo's year-month-day hour:minute.
								title.setText(new StringBuilder()
								.append(i+1)
								.append("/")
								.append(allPhotos.size()));
								
								((TextView)infobar.findViewById(R.id.info_time))
								.setText(
									new StringBuilder()
									.append(selectedPhoto.getYear())
									.append("-")
									.append(selectedPhoto.getMonth())
									.append("-")
									.append(selectedPhoto.getDay())
									.append(" ")
									.append(selectedPhoto.getHour())
									.append(":")
									.append(selectedPhoto.getMinute())
								);
								// The progress view is hidden once the first page is set up.
								pbar.setVisibility(View.GONE);
								
							}

							@Override
							public void setBackButton(Button backButton, final Photo selectedPhoto) {
								// Sets only the label, which reads "back".
								backButton.setText("返回");
							}
						};
						// Both Session entries are stored before the gallery starts.
						Session.getSession().put("fetch_data_adapter", fetchDataAdapter);
						startActivity(new Intent(SysPhotosActivity.this, GalleryActivity.class));
					}
				});
			}
		}
		
		private class ViewHolder{
			ImageView imageView;
			ImageView playerIcon;
		}
		
	}

}
