/*
 * Full-screen pager that shows photos and videos one per page, with drag, pinch zoom and
 * double-tap zoom on each image. The starting photo and a GalleryFetchDataAdapter come from
 * Session. After a 400 delay the header is wired and the pager adapter and page listener are set.
 * Then allPhotos and viewsList are handed to the fetch adapter's fetchData; both lists must stay
 * index-aligned. Selecting a page makes its photo selectedPhoto, loads its large bitmap and
 * refreshes the title, back button and time text. Taps toggle the header and info bar, the info
 * button toggles an EXIF list, and delete removes the current page and relaunches the gallery on a
 * neighbouring photo.
 */
package com.selvarix.timelinealbum.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.CompleteCallbackTuple;
import com.selvarix.timelinealbum.logic.Session;
import com.selvarix.timelinealbum.logic.UnitFixer;
import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;
import com.selvarix.timelinealbum.logic.photo.EXIF;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoBitmapCache;
import com.selvarix.timelinealbum.widget.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

	// view holder
	public static class PageViewHolder {
		/**
		 * Views of one pager page; layout is the root that instantiateItem adds to the pager.
		 */
		public MyImageView photo;
		public ImageView playerIcon;
		public RelativeLayout layout;
	}

	// vpadapter
	private class VpAdapter extends PagerAdapter {

		/**
		 * Wires the play icon and the touch handler of the holder at this position each time the
		 * page is created. It then adds the prebuilt layout at index 0 and returns it as the page
		 * key, which isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// 点击播放视频
			viewsList.get(position).playerIcon
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Plays selectedPhoto, which onPageSelected sets to the shown page's
							// photo; a tap on a non-video does nothing.
							if (selectedPhoto.isVideo()) {
								selectedPhoto
										.play(GalleryActivity.this.getApplicationContext());
							}
						}

					});

			// define gesture detector
			viewsList.get(position).photo
					.setOnTouchListener(new OnTouchListener() {
						// lastX/lastY hold the previous touch point. baseValue is the pinch distance at
						// the start, where 0 means not yet recorded. originalScale is the scale
						// when the finger went down.
						float lastX = 0;
						float lastY = 0;
						float baseValue;
						float originalScale;
						// Gets every event first, so taps, confirmed single taps and double taps
						// reach MySimpleOnGestureListener alongside the drag and pinch handling
						// below.
						final GestureDetector gestureDetector = new GestureDetector(
								GalleryActivity.this, new MySimpleOnGestureListener());

						// A drag pans the image only while it is larger than the screen and the
						// edge it moves toward is not yet reached; otherwise the pager may take
						// the gesture and turn the page. Always returns true so the view keeps
						// getting the move and up events.
						public boolean onTouch(View view, MotionEvent event) {

							gestureDetector.onTouchEvent(event);

							MyImageView img = (MyImageView) view;

							// A new first or second pointer restarts tracking: the last point is
							// reset and the current scale captured, so the pinch ratio is measured
							// from this moment.
							if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
									|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
								lastX = event.getX();
								lastY = event.getY();

								// dual pointer
								baseValue = 0;
								originalScale = img.getScale();

							}

							if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
								// Deltas are previous minus current, so a positive distanceX means
								// the finger moved left. Example: lastX 300 and now 280 give
								// distanceX 20, and the image is translated by -20.
								float distanceX = lastX - event.getX();

								lastX = event.getX();

								float distanceY = lastY - event.getY();

								lastY = event.getY();

								// deal with image move

								viewPager
										.requestDisallowInterceptTouchEvent(true);

								// Displayed size is the image size times the current scale. The
								// pager was just told not to intercept, and the branches below
								// undo that when the image cannot pan.
								float scale = img.getScale();
								float[] v = new float[9];

								Matrix m = img.getImageMatrix();
								m.getValues(v); // 平移量位于v[2],v[5];

								float width = img.getImageWidth() * scale;
								float height = img.getImageHeight() * scale;

								// The image fits on both axes, so there is nothing to pan and
								// horizontal swipes go to the pager. Example: a 1000x750 image at
								// scale 0.72 is 720x540, which fits a 720x1280 screen.
								if (((int) width <= screenWidth && (int) height <= screenHeight)) {
									viewPager
											.requestDisallowInterceptTouchEvent(false);
								} else {

									// xl and xr are the image's left and right edges, from the
									// matrix X translation plus the scaled width.
									float xl = v[Matrix.MTRANS_X];
									float xr = xl + width;

									Rect r = new Rect();
									// The view's visible rectangle on screen shows whether the
									// page itself is shifted, as while it is still sliding in.
									img.getGlobalVisibleRect(r);

									// Finger moving left: the pager takes the swipe if the view is
									// shifted right or the image's right edge is already inside
									// the screen; otherwise the image pans with the finger.
									// Example: xl -200 and width 1440 give xr 1240, past a 720
									// screen, so it pans. A purely vertical move (distanceX 0)
									// pans nothing.
									if (distanceX > 0) {

										if (r.left > 0) { // left
											viewPager
													.requestDisallowInterceptTouchEvent(false);
										} else {
											if (xr < screenWidth) { // right
												viewPager
														.requestDisallowInterceptTouchEvent(false);
											} else {
												img.postTranslate(-distanceX,
														-distanceY);
											}
										}
									} else if (distanceX < 0) {

										// Finger moving right, mirrored: the pager takes over if
										// the view's right side sits inside the screen or the
										// image's left edge is already past 0.
										if (r.right < screenWidth) {
											// left
											viewPager
													.requestDisallowInterceptTouchEvent(false);
										} else {
											if (xl > 0) { // right
												viewPager
														.requestDisallowInterceptTouchEvent(false);
											} else {
												img.postTranslate(-distanceX,
														-distanceY);
											}
										}
									}

								}

								// now resize the image
								if (event.getPointerCount() == 2) {

									// x and y are the signed offsets between the two pointers, and
									// value is their distance.
									float x = event.getX(0) - event.getX(1);
									float y = event.getY(0) - event.getY(1);
									float value = (float) Math.sqrt(x * x + y
											* y);// 计算两点的距离

									// The first two-finger move only records the starting
									// distance, and later moves scale originalScale by the ratio.
									// Example: a start of 200 px, now 300 px, with originalScale 1
									// gives a zoom of 1.5.
									if (baseValue == 0) {
										baseValue = value;
									} else {
										float scf = (value / baseValue); // 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例

										// The pivot x + getX(1) equals getX(0), so the zoom is
										// centred on the first pointer.
										img.zoomTo(originalScale * scf, x
												+ event.getX(1), y
												+ event.getY(1));
									}
								}

							}

							// On release, an image larger than the screen that leaves a gap at the
							// top or bottom slides back so its edge meets the screen edge.
							if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
								if (img instanceof MyImageView) {
									// deal with sliding back

									float scale = img.getScale();
									float width = img.getImageWidth() * scale;
									float height = img.getImageHeight() * scale;

									if (((int) width <= screenWidth && (int) height <= screenHeight)) {

									} else {

										// deal with sliding back

										float[] v = new float[9];

										Matrix m = img.getImageMatrix();
										m.getValues(v); // 平移量位于v[2],v[5];

										float yu = v[Matrix.MTRANS_Y];
										float yd = yu + height;

										// Example: height 1600 with its top at -500 puts the
										// bottom at 1100 on a 1280 screen, so it moves down by 180
										// over a duration of 200f.
										if (yu < 0 && yd < screenHeight) {
											img.postTranslateDur(screenHeight
													- yd, 200f);
										} else if (yd > screenHeight && yu > 0) {
											img.postTranslateDur(-yu, 200f);
										}
									}

								}

							}

							return true;
						}
					});

			// load layout
			RelativeLayout v = viewsList.get(position).layout;

			// add into viewgroup
			container.addView(v, 0);
			return v;

		}

		@Override
		public int getCount() {
			return viewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Swaps in a blank drawable before removing the page, so the page no longer shows the
			// large bitmap. The holder stays in viewsList and is wired again if the page is
			// recreated.
			viewsList.get(position).photo.setImageResource(R.drawable.blank_empty);
			container.removeView(viewsList.get(position).layout);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	// gesture detector
	private class MySimpleOnGestureListener extends SimpleOnGestureListener {
		/**
		 * Fires on each tap, including the first of a double tap, so any tap closes the EXIF box.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// hide exif
			hideExif();
			return true;
		}

		/**
		 * Fires only when no second tap follows, so a double-tap zoom does not also toggle the
		 * header and info bar.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (isFullScreen) {
				pageHeader.setVisibility(View.VISIBLE);
				infobar.setVisibility(View.VISIBLE);
				isFullScreen = false;
			} else {
				pageHeader.setVisibility(View.GONE);
				infobar.setVisibility(View.GONE);
				isFullScreen = true;
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Acts on the current page's image. If it is zoomed beyond its scale rate it goes back
			// to that rate; otherwise it zooms to 3 around the screen centre.
			MyImageView iv = viewsList.get(viewPager
					.getCurrentItem()).photo;

			if (iv.getScale() > iv.getScaleRate()) {
				iv.zoomTo(iv.getScaleRate(), screenWidth / 2,
						screenHeight / 2, 200f);
			} else {
				iv.zoomTo(3, screenWidth / 2, screenHeight / 2, 200f);

			}

			return true;
		}
	}

	// dynamic data
	private Photo selectedPhoto;
	/**
	 * Supplied through Session; when it is null, no data is fetched and the back button is left
	 * unset.
	 */
	private GalleryFetchDataAdapter fetchDataAdapter;
	private int screenWidth;
	private int screenHeight;
	private LayoutInflater inflater;
	private List<Photo> allPhotos;
	/**
	 * Page holders, index-aligned with allPhotos; the pager adapter counts pages from this list.
	 */
	private List<PageViewHolder> viewsList = new ArrayList<PageViewHolder>();

	// ui elements
	private RelativeLayout pageHeader;
	private View pbar;
	private View pbar2;
	private ViewPager viewPager;
	/**
	 * True while the header and info bar are hidden.
	 */
	private boolean isFullScreen = false;
	private boolean isExifShow = false;

	// header elements
	private Button backButton;
	private Button infoButton;
	private TextView title;

	private ViewGroup exifBox;
	private View infobar;
	private TextView infoTime;
	private TextView infoPlace;
	private VpAdapter adapter;
	private Resources res;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window title is removed and the full-screen flag set before setContentView, because
		// requestWindowFeature must precede it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gallery);

		res = getResources();

		// get session
		selectedPhoto = (Photo) Session.getSession().get("selected_photo");
		fetchDataAdapter = (GalleryFetchDataAdapter) Session.getSession()
				.get("fetch_data_adapter");

		// screen settings
		screenWidth = UnitFixer.getInstance(GalleryActivity.this)
				.getScreenWidth();
		screenHeight = UnitFixer.getInstance(GalleryActivity.this)
				.getScreenHeight();

		// view element assignment
		pageHeader = (RelativeLayout) findViewById(R.id.page_header_g);
		pageHeader.setVisibility(View.GONE);

		pbar = findViewById(R.id.progressBar1);

		exifBox = (ViewGroup) findViewById(R.id.exif_wrapper);

		infobar = findViewById(R.id.info_wrapper);
		infobar.setVisibility(View.GONE);
		infoTime = (TextView) findViewById(R.id.info_time);
		infoPlace = (TextView) findViewById(R.id.info_place);

		pbar2 = findViewById(R.id.progressBar2);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager1);
		// One dp gap between pages, and one page retained on each side of the current one.
		viewPager.setPageMargin(UnitFixer.getInstance(this).dp2px(1));
		viewPager.setOffscreenPageLimit(1);
		
		adapter = new VpAdapter();

		inflater = GalleryActivity.this.getLayoutInflater();

		// for select
		pageHeader.setVisibility(View.GONE);
		// Starts with the bars hidden, matching the GONE set above, so the first confirmed tap
		// shows them.
		isFullScreen = true;

		// enabling delay initialization
		Handler handler = new Handler();
		// setHeader must run before fetchData and the page listener, since both use the title and
		// backButton it looks up.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				setHeader();
				
				viewPager.setAdapter(adapter);
				
				// 设置监听事件
				setViewPagerPageChangeListener();

				// A fresh list is made here and passed to the fetch adapter together with
				// viewsList.
				allPhotos = new ArrayList<Photo>();

				// fetch data
				fetchData(inflater, viewPager, title, selectedPhoto, allPhotos, viewsList, pbar, infobar);

			}
		}, 400);

	}

	/**
	 * Installs the handler that makes a newly shown page the current photo and refreshes
	 * everything tied to it.
	 */
	private void setViewPagerPageChangeListener() {
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 实际显示图片

				// hide exif
				hideExif();

				// The page's photo becomes selectedPhoto both here and in Session, so the play
				// icon, EXIF box, menu actions and a relaunched gallery all act on it.
				selectedPhoto = allPhotos.get(position);
				Session.getSession().put("selected_photo", selectedPhoto);

				MyImageView img = viewsList.get(position).photo;
				// The large bitmap arrives through a callback that sets it on this page's image;
				// videos get FIT_CENTER because their bitmap is a thumbnail.
				selectedPhoto.getLargeBitmap(img, new CompleteCallbackTuple<Bitmap, ImageView>() {
					@Override
					public void callback(Bitmap obj, ImageView obj2) {
						
						Log.d("TA", "is the bitmap recycled: " + obj.isRecycled());
						
						obj2.setImageBitmap(obj);
						
						if(selectedPhoto.isVideo()) // for thumbnail
							obj2.setScaleType(ScaleType.FIT_CENTER);
						
					}
				});
				
				
				if (selectedPhoto.isVideo()) {
					viewsList.get(position).playerIcon
							.setVisibility(View.VISIBLE);
				} else {
					viewsList.get(position).playerIcon.setVisibility(View.GONE);
				}

				// The title shows a 1-based position, so the third of 12 photos reads 3/12.
				title.setText(new StringBuilder(String.valueOf(position + 1))
						.append("/").append(allPhotos.size()).toString());

				// set back button
				if (fetchDataAdapter != null) {
					fetchDataAdapter.setBackButton(backButton, selectedPhoto);
				}// else don't set

				// The time fields are appended without zero padding.
				infoTime.setText(new StringBuilder(String.valueOf(selectedPhoto
						.getYear())).append("-").append(selectedPhoto.getMonth())
						.append("-").append(selectedPhoto.getDay())
						.append(" ").append(selectedPhoto.getHour()).append(":")
						.append(selectedPhoto.getMinute()).toString());

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Forwards to the fetch adapter from Session; the arguments pass the activity's fields through
	 * unchanged.
	 */
	private void fetchData(LayoutInflater inflater, ViewPager viewPager,
			TextView title, Photo selectedPhoto, List<Photo> allPhotos,
			List<PageViewHolder> viewsList, View pbar, View infobar) {
		if (this.fetchDataAdapter != null) {
			this.fetchDataAdapter.fetchData(inflater, viewPager, title,
					selectedPhoto, allPhotos, viewsList, pbar, infobar);
		}// else ignore
	}

	// header
	private void setHeader() {
		// The header views are looked up here, inside the delayed run, so title and backButton are
		// set only from then on.
		backButton = (Button) pageHeader.findViewById(R.id.button1);
		infoButton = (Button) pageHeader.findViewById(R.id.button2);
		title = (TextView) pageHeader.findViewById(R.id.textView1);

		if (fetchDataAdapter != null) {
			fetchDataAdapter.setBackButton(backButton, selectedPhoto);
		}// else don't set

		// Set after setBackButton, so this finish-on-click replaces any click listener that call
		// put on the button.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GalleryActivity.this.finish();
			}
		});

		infoButton.setBackgroundResource(R.drawable.btn_info);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				toggleExif();

			}
		});
	}

	/**
	 * Also removes the rows, so the next showExif rebuilds them for whichever photo is then
	 * selected.
	 */
	private void hideExif() {
		isExifShow = false;
		infoButton.setBackgroundResource(R.drawable.btn_info);
		exifBox.setVisibility(View.GONE);
		exifBox.removeAllViews();
	}

	/**
	 * Clears the whole large-bitmap cache each time the gallery leaves the foreground, then lets
	 * BaseActivity report the pause.
	 */
	@Override
	protected void onPause() {

		// clear large bitmap cache
		PhotoBitmapCache.getLargePicCache().clearAll();
		
		super.onPause();
	}

	/**
	 * Skips a value that is null or whose text starts with null.
	 */
	private void addExifItem(String key, String value) {
		if (value != null && !"null".equals(value) && !value.startsWith("null")) {

			TextView ev = new TextView(GalleryActivity.this);
			ev.setTextColor(Color.WHITE);
			ev.setText(new StringBuilder(String.valueOf(key)).append(" : ")
					.append(value).toString());
			exifBox.addView(ev);
		}
	}

	/**
	 * Appends rows to exifBox; toggleExif pairs each call with a prior hideExif, which empties the
	 * box, so rows are not duplicated.
	 */
	private void showExif() {
		isExifShow = true;
		infoButton.setBackgroundResource(R.drawable.btn_info_hover);
		exifBox.setVisibility(View.VISIBLE);

		EXIF exif = selectedPhoto.getExif();

		// Converts bytes to MiB. Example: 3145728 bytes gives 3.00M.
		float size = selectedPhoto.getSize() / 1024f / 1024f;

		// Photos under the secure photos directory hide their path and file size.
		boolean isSecure = selectedPhoto.getPath().startsWith(
				SecurePhoto.getSECURE_PHOTOS_DIR(this.getApplicationContext()));

		if (!isSecure) {
			addExifItem(res.getString(R.string.path),
					selectedPhoto.getPath());
			addExifItem(res.getString(R.string.filesize),
					String.format("%.2fM", size));

		}// else -- hide some fields

		// Videos stop after the path and size; the EXIF rows are shown only for photos.
		if (selectedPhoto.isVideo()) {
			return;
		}// else show exif information

		addExifItem(res.getString(R.string.dimensions),
				exif.getDimensions());
		addExifItem(res.getString(R.string.takentime),
				exif.getTaken());
		addExifItem(res.getString(R.string.location),
				exif.getLocation());

		addExifItem(res.getString(R.string.aperture),
				exif.getAperture());
		addExifItem(res.getString(R.string.exposuretime),
				exif.getExposureTime());
		addExifItem(res.getString(R.string.flash),
				exif.getFlash());
		addExifItem(res.getString(R.string.focalLength),
				exif.getFocalLength());
		addExifItem(res.getString(R.string.iso),
				exif.getIsoSpeed());
		addExifItem(res.getString(R.string.whitebalance),
				exif.getWhiteBalance());

	}

	private void toggleExif() {
		if (isExifShow) {
			hideExif();
		} else {
			showExif();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_timeline_gallery, menu);
		return true;
	}

	/**
	 * Share forwards to the photo. Delete removes the current page and then deletes the photo,
	 * relaunching the gallery on a neighbouring photo.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// forward to Photo's share and delete method
		if (item.getItemId() == R.id.menu_share) {
			selectedPhoto.share(this);
		}// else ignore
		else if (item.getItemId() == R.id.menu_del) {

			Log.d("TimeAlbum", "allPhotos size: " + allPhotos.size());

			// The page and its photo are removed from both lists at the same index to keep them
			// aligned, and the pager refreshes before the delete callback runs.
			final int position = viewPager.getCurrentItem();

			viewsList.remove(position);
			allPhotos.remove(position);
			adapter.notifyDataSetChanged();

			selectedPhoto.delete(new CompleteCallback<Void>() {
				@Override
				public void callback(Void obj) {

					// With no photo left the gallery closes.
					if (allPhotos.isEmpty()) {
						GalleryActivity.this.finish();
						return;
					}
					// The photo after the deleted one, or the one before when it was the last.
					selectedPhoto = allPhotos.get(Math.min(position, allPhotos.size() - 1));

					Intent intent = new Intent(GalleryActivity.this,
							GalleryActivity.class);

					// The gallery restarts on that photo. CLEAR_TOP finishes this instance so the
					// new one reads Session afresh.
					Session.getSession().put("selected_photo", selectedPhoto);
					intent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NO_ANIMATION
							);

					GalleryActivity.this.startActivity(intent);

				}
			});


		}// else ignore

		return true;
	}

}
