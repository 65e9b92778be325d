/*
 * Shows one month's photos as rows of three thumbnails under day headings, plus a pinned header
 * for the day of the top visible row. On each resume, init re-reads all date groups and picks the
 * month matching the "the_month" extra. It puts that month's day groups in origDirs, and reGroup
 * splits them into the row Dirs in dayDirs that the adapter draws. The order button reverses
 * origDirs and regroups. fillConvertView loads thumbnails and attaches click handlers; a click
 * stores the photo and a GalleryFetchDataAdapter in Session, then starts GalleryActivity.
 */
package com.selvarix.timelinealbum.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.selvarix.timelinealbum.widget.MyImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelinePhotosActivity extends BaseActivity {
	/**
	 * One entry per list row, each holding up to itemsPerRow photos of one day; rebuilt from
	 * origDirs by reGroup whenever data arrives or the order changes.
	 */
	private List<Dir> dayDirs = new ArrayList<Dir>();
	/**
	 * Day groups of the selected month in display order; the order button reverses this list in
	 * place.
	 */
	private List<Dir> origDirs = new ArrayList<Dir>();
	private ListView listView;
	private LayoutInflater inflater;
	private Resources res;
	private MyAdapter adapter;
	private Dir dir;
	private RelativeLayout pageHeader;
	private TextView pinnedSectionHeader;
	/**
	 * True means descending; passed to getPhotos for order within a day and used for the photo
	 * list handed to the gallery.
	 */
	private boolean isDesc = true;
	/**
	 * This must match the three image cells in timeline_photos_item; getView divides the
	 * screen width by it.
	 */
	private int itemsPerRow = 3;

	/**
	 * Reads dir, so it is called from init's callback once the month is found, not from onCreate.
	 * The title is the locale month name, then ", ", the year and the photo count in parentheses,
	 * e.g. ", 2015(42)" after the name.
	 */
	private void setHeader()
	{
		final Button backButton = (Button)pageHeader.findViewById(R.id.button1);
		final Button orderButton = (Button)pageHeader.findViewById(R.id.button2);
		TextView title = (TextView)pageHeader.findViewById(R.id.textView1);
		backButton.setText(R.string.back_month);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		orderButton.setBackgroundResource(R.drawable.order);
		orderButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// isDesc flips before reGroup runs, so reGroup orders each day's photos by the new
				// flag while Collections.reverse flips the order of the days.
				if (isDesc)
				{
					isDesc = false;
					orderButton.setBackgroundResource(R.drawable.order_up);
				}
				else
				{
					isDesc = true;
					orderButton.setBackgroundResource(R.drawable.order);
				}

				Collections.reverse(origDirs);
				dayDirs = reGroup(origDirs);
				adapter.notifyDataSetChanged();
			}
		});
		title.setText(new StringBuilder().append(dir.getMonthLocale()).append(", ").append(dir.getYear())
				.append("(").append(dir.getPhotosSize()).append(")").toString());
	}

	private ProgressBar pbar;
	// Splits each day's photos into rows of itemsPerRow photos
	private List<Dir> reGroup(List<Dir> dirs)
	{
		List<Dir> ndirs = new ArrayList<Dir>();
		for (Dir d : dirs)
		{
			List<Photo> photos = d.getPhotos(isDesc);

			// With 7 photos and itemsPerRow 3, i takes 0, 3 and 6, giving rows of 3, 3 and 1. The
			// inner bound check keeps the last row from reading past the end. Each row is its own
			// Dir, so one day can span several list rows.
			for (int i = 0; i < photos.size(); i += itemsPerRow)
			{
				Dir nd = new Dir();
				for(int j=0; j<itemsPerRow; j++)
				{
					if((j+i)<photos.size())
						nd.addPhoto(photos.get(j+i));
				}
				ndirs.add(nd);
			}
		}
		return ndirs;
	}
	
	private void init()
	{
		pbar.setVisibility(View.VISIBLE);
		// The extras must carry "the_month"; it is compared with each Dir's year and month
		// appended together, the format TimelineAlbumsActivity writes. If no Dir matches, nothing
		// is set and the progress bar stays visible.
		final String theMonth = getIntent().getExtras().getString("the_month");
		PhotoListReader.getInstance().getPhotosGroupByDate(this,
		new CompleteCallback<List<Dir>>()
		{
			public void callback(List<Dir> obj)
			{
				for (Dir d : obj)
					if (theMonth.equals(new StringBuilder().append(d.getYear())
							.append(d.getMonth()).toString()))
					{
						dir = d;
						setHeader();
						origDirs = dir.getDayDirs();
						// getDayDirs sorts newest first, so a flipped order is flipped again.
						if (!isDesc)
							Collections.reverse(origDirs);
						dayDirs = reGroup(origDirs);
						adapter.notifyDataSetChanged();
						listView.setOnScrollListener(adapter);
						pbar.setVisibility(View.GONE);
						break;			
					}
			}
		});
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tl_photos);

        res = getResources();
        inflater = getLayoutInflater();

        pageHeader = (RelativeLayout)findViewById(R.id.page_header);
        pbar = (ProgressBar)findViewById(R.id.progressBar1);
        pinnedSectionHeader = (TextView)findViewById(R.id.fix_sec_header);
        
        listView = (ListView)findViewById(R.id.amazingListView1);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so after onPause clears the cache the month is read again,
		// origDirs is rebuilt, and the current isDesc is reapplied.
		init();
	}

	protected void onPause()
	{
		PhotoBitmapCache.getThumbPicCache().clearAll();
		super.onPause();
	}

	/**
	 * Built once per inflated row and stored as the row's plain tag, which getView and
	 * fillConvertView read back.
	 */
	private static class ViewHolder
	{
		TextView sectionHeader;
		View gridView;
		ImageView img1;
		ImageView img2;
		ImageView img3;
		public ImageView playerIcon1;
		public ImageView playerIcon2;
		public ImageView playerIcon3;
	}
	
	private class MyAdapter extends BaseAdapter 
	implements OnScrollListener
	{

		public int getCount() {
			return dayDirs.size();
		}

		public Object getItem(int position) {
			return dayDirs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.timeline_photos_item,
						null);
				
				holder.sectionHeader = (TextView)convertView.findViewById(R.id.section_header);
				holder.gridView = convertView.findViewById(R.id.gridView1);

				// Each cell's height is set to one column's width: screen width less 3 dp, split
				// into itemsPerRow columns. For example, 1080 px less 9 px (3 dp at density 3)
				// gives 1071 / 3 = 357 px. This is done only when a row is inflated.
				int w = (UnitFixer.getInstance(TimelinePhotosActivity.this).getScreenWidth() - UnitFixer.getInstance(TimelinePhotosActivity.this)
						.dp2px(3)) / itemsPerRow;

				holder.img1 = (ImageView) holder.gridView.findViewById(R.id.imageView1);
				holder.img1.getLayoutParams().height = w;

				holder.img2 = (ImageView) holder.gridView.findViewById(R.id.imageView2);
				holder.img2.getLayoutParams().height = w;

				holder.img3 = (ImageView) holder.gridView.findViewById(R.id.imageView3);
				holder.img3.getLayoutParams().height = w;
				
				holder.playerIcon1 = (ImageView)holder.gridView.findViewById(R.id.imageViewP1);
				holder.playerIcon2 = (ImageView)holder.gridView.findViewById(R.id.imageViewP2);
				holder.playerIcon3 = (ImageView)holder.gridView.findViewById(R.id.imageViewP3);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();

			// Only the first row of a day shows its heading; later rows with the same getDay hide
			// it. Visibility is set in both branches for recycled rows.
			if(position>0 && dayDirs.get(position).getDay().equals(
					dayDirs.get(position-1).getDay())) {
				holder.sectionHeader.setVisibility(View.GONE);
			}
			else
			{
				holder.sectionHeader.setVisibility(View.VISIBLE);
				Dir d = dayDirs.get(position);
				String hdstr = d.getHolidayString();
				// Non-empty holiday text is wrapped in parentheses after the weekday, giving the
				// day number, the day string, ", ", the weekday, then e.g. "(holiday)".
				String s = hdstr.length()==0 ? "":  "("+hdstr+")";
				String t = new StringBuilder().append(d.getDay()).append(res.getString(R.string.day)).append(", ")
						.append(d.getWeekDay()).append(s).toString();
				holder.sectionHeader.setText(t);
			}

			// Play icons are reset first so a recycled row keeps no icon from a video it showed
			// before.
			holder.playerIcon1.setImageDrawable(getResources().getDrawable(R.drawable.blank_empty));
			holder.playerIcon2.setImageDrawable(getResources().getDrawable(R.drawable.blank_empty));
			holder.playerIcon3.setImageDrawable(getResources().getDrawable(R.drawable.blank_empty));
					
			List<Photo> photos = dayDirs.get(position).getPhotos(isDesc);

			// photos.get throws when the row has fewer photos than the cell's index, and the catch
			// hides that cell. The last row of a 7-photo day holds one photo, so img2 and img3
			// become INVISIBLE and keep their space. Each cell is first made visible and blanked
			// because rows are recycled.
			try {
				holder.img1.setVisibility(View.VISIBLE);
				holder.img1.setImageResource(R.drawable.blank_empty);
				Photo p = photos.get(0);
				if(p.isVideo())
					holder.playerIcon1.setImageDrawable(getResources().getDrawable(R.drawable.video_play_white));
			} catch (Exception e) {
				holder.img1.setVisibility(View.INVISIBLE);
			}
			try {
				holder.img2.setVisibility(View.VISIBLE);
				holder.img2.setImageResource(R.drawable.blank_empty);
				Photo p = photos.get(1);
				if(p.isVideo())
					holder.playerIcon2.setImageDrawable(getResources().getDrawable(R.drawable.video_play_white));
			} catch (Exception e) {
				holder.img2.setVisibility(View.INVISIBLE);
			}
			try {
				holder.img3.setVisibility(View.VISIBLE);
				holder.img3.setImageResource(R.drawable.blank_empty);
				Photo p = photos.get(2);
				if(p.isVideo())
					holder.playerIcon3.setImageDrawable(getResources().getDrawable(R.drawable.video_play_white));
			} catch (Exception e) {
				holder.img3.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		private boolean isFirstRun=true;
		private int scrollState;
		private int firstVisibleItem;
		private int visibleItemCount;
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) 
		{
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;

			fillConvertView(view);
			
			// The pinned header always describes the row at the top of the list, built in the same
			// format as the in-row section headers.
			Dir d = dayDirs.get(firstVisibleItem);
			String s = d.getHolidayString().length() == 0 ? ""
					: "(" + d.getHolidayString() + ")";
			String t = new StringBuilder().append(d.getDay())
					.append(res.getString(R.string.day)).append(", ")
					.append(d.getWeekDay()).append(s).toString();
			pinnedSectionHeader.setText(t);

		}

		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			this.scrollState = scrollState;
			// The first state change ends isFirstRun; from then on, a row loads only when idle or
			// when its first photo is cached.
			isFirstRun = false;

			fillConvertView(view);
		}

		private void bindClick(View v, final Photo p)
		{
			// Runs each time a cell's thumbnail is loaded, replacing that view's listener with one
			// for the current photo. The keys selected_photo and fetch_data_adapter carry the
			// photo and this adapter through Session.
			v.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) {
					Intent intent = new Intent(
							TimelinePhotosActivity.this,
							GalleryActivity.class);
					Session.getSession().put("selected_photo", p);

					// prepare photos data
					GalleryFetchDataAdapter fetchDataAdapter
							= new GalleryFetchDataAdapter()
					{
						@Override
						public void fetchData(final LayoutInflater inflater,
											  final ViewPager viewPager,
											  final TextView title,
											  final Photo selectedPhoto,
											  final List<Photo> allPhotos,
											  final List<GalleryActivity.PageViewHolder> viewsList,
											  final View pbar,
											  final View infobar)
						{
							// Fills allPhotos with the photos of every date group returned, not
							// only this month's, each group in isDesc order, then inflates one
							// page holder per photo.
							Log.d("TimeAlbum", "fetchData");

							PhotoListReader.getInstance().getPhotosGroupByDate(
									TimelinePhotosActivity.this,
									new CompleteCallback<List<Dir>>()
							{
								public void callback(List<Dir> obj)
								{
									Log.d("TimeAlbum", "fetchData done");

									for (Dir d : obj)
										allPhotos.addAll(d.getPhotos(isDesc));

									for (int i = 0; i < allPhotos.size(); i++) {
										final RelativeLayout layout = (RelativeLayout) inflater.inflate(
												R.layout.image_in_vp,
												null);
										MyImageView img = (MyImageView) layout
												.findViewById(R.id.imageView1);
										GalleryActivity.PageViewHolder holder = new GalleryActivity.PageViewHolder();
										holder.photo = img;
										holder.playerIcon = (ImageView) layout
												.findViewById(R.id.imageViewP);
										holder.layout = layout;

										viewsList.add(holder);
									}

									// When indexOf returns -1, the pager falls back to the first
									// page. Only the selected page gets its large bitmap and
									// play-icon state here; a video's bitmap is scaled with
									// FIT_CENTER.
									int index = allPhotos.indexOf(selectedPhoto);
									if (index == -1)
										index = 0;

									viewPager.setCurrentItem(index);
									selectedPhoto.getLargeBitmap(
											viewsList.get(index).photo,
											new CompleteCallbackTuple<Bitmap, ImageView>()
											{
												public void callback(
														Bitmap bitmap,
														ImageView imageView)
												{
													imageView
															.setImageBitmap(bitmap);

													if (selectedPhoto.isVideo()) {
														imageView
																.setScaleType(ImageView.ScaleType.FIT_CENTER);
													}
												}
											});

									if(selectedPhoto.isVideo()) {
										viewsList.get(index).playerIcon.setVisibility(View.VISIBLE);
									}
									else
										viewsList.get(index).playerIcon.setVisibility(View.GONE);
									// The title shows the 1-based position, e.g. the 5th of 120
									// photos gives "5/120". The info bar shows the selected
									// photo's year-month-day hour:minute as the getters return
									// them, with no padding added.
									title.setText(new StringBuilder().append(index + 1)
											.append("/").append(allPhotos.size()).toString());
									((TextView) infobar.findViewById(R.id.info_time))
											.setText(
													new StringBuilder().append(selectedPhoto
															.getYear()).append("-")
															.append(selectedPhoto
																	.getMonth()).append("-")
															.append(selectedPhoto
																	.getDay()).append(" ")
															.append(selectedPhoto
																	.getHour()).append(":")
															.append(selectedPhoto
																	.getMinute()).toString());
									pbar.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void setBackButton(Button backButton, Photo selectedPhoto) {
							backButton.setText(R.string.back);
						}
					};
					Session.getSession().put("fetch_data_adapter", fetchDataAdapter);
					startActivity(intent);
				}
			});
		}
		
		private void fillConvertView(AbsListView view)
		{
			// Child index i counts from the first visible row. Whether the whole row loads depends
			// only on whether its first photo is cached, and the empty catches skip cells past the
			// row's photo count, as in getView.
			for (int i = 0; i < visibleItemCount; i++)
			{
				int position = firstVisibleItem + i;
				if (position >= 0 && position < dayDirs.size())
				{
                    View convertView = view.getChildAt(i);
                    ViewHolder holder = (ViewHolder)convertView.getTag();

                    List<Photo> photos = dayDirs.get(position).getPhotos(isDesc);

                    if (isFirstRun || scrollState == OnScrollListener.SCROLL_STATE_IDLE
                            || photos.get(0).isInCache())
                    {
                        try
                        {
                            photos.get(0).setThumbBitmapInto(holder.img1);
                            bindClick(holder.img1, photos.get(0));
                        }
                        catch(Exception e) { }

                        try
                        {
                            photos.get(1).setThumbBitmapInto(holder.img2);
                            bindClick(holder.img2, photos.get(1));
                        }
                        catch(Exception e) { }

                        try
                        {
                            photos.get(2).setThumbBitmapInto(holder.img3);
                            bindClick(holder.img3, photos.get(2));
                        }
                        catch(Exception e) { }
                    }
				}
			}
		}
	}

}
