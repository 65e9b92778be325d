/*
 * Holds one image or video by file path and timestamp, and loads bitmaps of it for display.
 * Thumbnail requests check the shared in-memory thumbnail cache, then a JPEG copy under the cache
 * directory, and only then decode the file, storing the result back in both; large previews use
 * their own memory cache and keep no disk copy. Decodes and deletions run as AsyncTasks through
 * one single-threaded executor, and a result reaches an ImageView only if the view's tag still
 * holds this photo's path. setCacheDir must be called before thumbnail work, since the disk copy's
 * location is built from it.
 */
package com.selvarix.timelinealbum.logic.photo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.CompleteCallbackTuple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base Photo
 * 
 */

public class Photo {
	/**
	 * One thread runs the tasks in turn; the queue has no bound, so no task is dropped and every
	 * callback fires.
	 */
	private static final Executor EXECUTOR=new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
				// Rejected runnables are dropped without notice; with an unbounded queue the pool
				// rejects only after it has been shut down.
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				}
			});
	/**
	 * Edge of the square thumbnail; getThumbSize crops any image large enough to this 130 by 130
	 * box.
	 */
	public static final Size THUMB_SIZE=new Size(130, 130);
	/**
	 * Bounding box for large previews: getLargeBitmap picks a sample size so the decoded image
	 * comes out near or within 1280 by 768.
	 */
	public static final Size LARGE_SIZE=new Size(1280, 768);
	/**
	 * Shared by every photo; the thumbpic folder is created under it, so setCacheDir must run
	 * first.
	 */
	private static File cacheDir;
	private long id;
	protected String path;
	private long timestamp;
	private EXIF exif;
	private boolean isVideo;
	/**
	 * Directories that hold this photo; delete removes it from each one. As a set, a Dir equal to
	 * one already added is not stored twice.
	 */
	private Set<Dir> parentDirs=new HashSet<Dir>();
	private long size;
	private long modified;

	public static void setCacheDir(File cacheDir) {
		Photo.cacheDir=cacheDir;
	}

	public Photo(long id, String path, long timestamp) {
		this.id=id;
		this.path=path;
		this.timestamp=timestamp;
		exif=new EXIF(path);
	}

	public long getId() {
		return id;
	}

	public void play(Context context) {
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file=new File(path);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public EXIF getExif() {
		return exif;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Fills the view when getThumbBitmap delivers; a stale or failed load leaves the view showing
	 * what it had.
	 */
	public void setThumbBitmapInto(final ImageView imageView) {
		getThumbBitmap(imageView, new CompleteCallbackTuple<Bitmap, ImageView>() {

			@Override
			public void callback(Bitmap pic, ImageView image) {
				if (pic != null) {
					Log.d("TA", "is the bitmap recycled: " + pic.isRecycled());
					image.setImageBitmap(pic);
				}
			}
		});
	}

	public void addParentDir(Dir dir) {
		parentDirs.add(dir);
	}

	private void deleteFromDir(Dir dir) {
		dir.deletePhoto(this);
	}

	/**
	 * Runs on the shared executor, so it waits behind any pending decodes. In the background it
	 * removes the photo from each parent Dir, then deletes the media file and its disk thumbnail
	 * if present; the callback then gets null on the UI thread.
	 */
	public void delete(final CompleteCallback<Void> callback) {
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (Dir dir : parentDirs)
					deleteFromDir(dir);
				File file=new File(path);
				if (file.exists()) {
					file.delete();
				}
				File file2=new File(getThumbFileName());
				if (file2.exists()) {
					file2.delete();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.callback(null);
				}
			}

		};
		execute(task, new Void[] {});
	}

	/**
	 * Writes the thumbnail as JPEG at quality 85 to the path from getThumbFileName, replacing any
	 * earlier copy; errors are only printed.
	 */
	private void saveBitmapToFile(Bitmap bitmap) {
		FileOutputStream outputStream=null;
		try {
			File file=new File(getThumbFileName());
			outputStream=new FileOutputStream(file);
			if (!bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives null when no thumbnail file exists yet or it cannot be decoded, which sends
	 * getThumbBitmap on to a full decode.
	 */
	private Bitmap readThumbFromFile() {
		Bitmap bitmap=BitmapFactory.decodeFile(getThumbFileName());
		Log.d("TimeAlbum", "readFromFile " + bitmap);
		return bitmap;
	}

	private String getThumbFileName() {
		// The thumbpic folder is created on first use, as a side effect of asking for a name.
		File dirFile=new File(cacheDir, "thumbpic");
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// The full path is flattened into one file name, so /sdcard/DCIM/a.jpg is stored as
		// _sdcard_DCIM_a.jpg inside thumbpic.
		String tempFileName=path.replace('/', '_');
		File file=new File(dirFile, tempFileName);
		return file.getAbsolutePath();
	}

	/**
	 * Tags the view with this path first; the tag is checked again before delivery, so a view
	 * rebound to another photo while a decode was pending is left alone. A live memory-cache hit
	 * is delivered at once on the calling thread; otherwise the work is queued.
	 */
	public void getThumbBitmap(final ImageView imageView, final CompleteCallbackTuple<Bitmap, ImageView> callback) {
		imageView.setTag(getPath());
		// 在本地列表中获取，如果没有则新建
		final Bitmap bmp=getThumbPicFromCache();
		if (bmp == null || bmp.isRecycled()) {
			AsyncTask<Void, Void, Bitmap> task=new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					// Checked again because an earlier queued task for the same path may have
					// filled the cache while this one waited.
					Bitmap pic=getThumbPicFromCache();
					if (pic != null && !pic.isRecycled())
						return pic;
					// A disk copy that decodes is promoted to memory only, not written back to
					// disk.
					pic=readThumbFromFile();
					if (pic != null && !pic.isRecycled()) {
						setThumbPicIntoCache(pic);
						return pic;
					}
					// The finally block caches and saves whatever bitmap exists, even when a later
					// step throws.
					try {
						if (isVideo) {
							// Videos use the platform's micro thumbnail as it comes, with none of
							// the scaling or cropping below.
							pic=ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
						} else {
							BitmapFactory.Options opts=new BitmapFactory.Options();
							// This first pass reads only the dimensions; getThumbSize then sets
							// inSampleSize in opts and fills newSize as an out-parameter.
							opts.inJustDecodeBounds=true;
							BitmapFactory.decodeFile(path, opts);
							int imageWidth=opts.outWidth, imageHeight=opts.outHeight;
							Size newSize=new Size(0, 0);
							// For 1000x800 the width excess 870 beats 670, so inSampleSize is
							// 800/130 = 6, newSize is 166x130 and the crop is 130x130 at x=18. For
							// 100x200 newSize stays 0x0 and the crop is 100x130 at y=35.
							Size cropSize=getThumbSize(imageWidth, imageHeight, newSize, opts);
							opts.inJustDecodeBounds=false;
							// A file that cannot be decoded returns null here, and finally then
							// skips caching.
							pic=BitmapFactory.decodeFile(path, opts);
							if (pic == null) {
								return null;
							}
							// newSize is non-zero only when both sides exceeded 130, so only those
							// images are scaled to an exact size after sampling.
							if (newSize.height != 0 && newSize.width != 0) {
								Bitmap tempBitmap=pic;
								Log.d("TA", newSize.width + ", " + newSize.height);
								pic=Bitmap.createScaledBitmap(tempBitmap, newSize.width, newSize.height, false);
								// At the same size the same bitmap comes back, and it stays in use.
								if (pic != tempBitmap)
									tempBitmap.recycle();
								tempBitmap=null;
							}
							Log.d("TA", opts.outWidth + ", " + opts.outHeight);
							// A null crop means the image already fits, such as 50x60, and it is
							// kept whole.
							if (cropSize != null && cropSize.width > 0 && cropSize.height > 0) {
								Bitmap tempBitmap=pic;
								pic=Bitmap.createBitmap(tempBitmap, cropSize.x, cropSize.y, cropSize.width, cropSize.height);
								if (pic != tempBitmap)
									tempBitmap.recycle();
								tempBitmap=null;
							}
						}
					} finally {
						if (pic != null) {
							setThumbPicIntoCache(pic);
							saveBitmapToFile(pic);
						}
					}
					return pic;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					// The tag is compared as a string, so a null tag becomes "null" and does not
					// match a real path; failed decodes deliver nothing.
					if (callback != null)
						if (getPath().equals("" + imageView.getTag()) && result != null)
							callback.callback(result, imageView);
				}

			};

			execute(task, new Void[] {});
		} else {
			// Cache hit: delivered synchronously, with the same tag check.
			if (callback != null)
				if (getPath().equals("" + imageView.getTag()))
					callback.callback(bmp, imageView);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private <T> void execute(final AsyncTask<T, ?, ?> task, final T[] objs) {
		// From Honeycomb on, tasks go through the shared pool, so decodes run one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(EXECUTOR, objs);
		} else {
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					task.execute(objs);
				}
			});
		}
	}

	private void setThumbPicIntoCache(Bitmap pic) {
		PhotoBitmapCache.getThumbPicCache().putBitmap(path, pic);
	}

	private Bitmap getThumbPicFromCache() {
		return PhotoBitmapCache.getThumbPicCache().getBitmap(path);
	}

	/**
	 * Looks only at the memory cache; a thumbnail saved only on disk still counts as not cached.
	 */
	public boolean isInCache() {
		return getThumbPicFromCache() != null;
	}

	/**
	 * Returns the crop rectangle (x, y, width, height) to cut from the decoded, possibly scaled
	 * bitmap, or null when no cut is needed. When both sides exceed 130 it sets opts.inSampleSize
	 * from the side with the smaller excess and writes the scaled size into newSize so that side
	 * becomes 130; otherwise newSize is untouched and each side is clamped to 130.
	 */
	private Size getThumbSize(int imageWidth, int imageHeight, Size newSize, BitmapFactory.Options opts) {
		int newWidth=0, newHeight=0;
		int x=0, y=0;
		if (imageWidth > THUMB_SIZE.width && imageHeight > THUMB_SIZE.height) {
			if (imageWidth - THUMB_SIZE.width > imageHeight - THUMB_SIZE.height) {
				// The division is on ints, so Math.ceil receives an already truncated value: a
				// height of 259 gives 1, and 260 gives 2.
				opts.inSampleSize=(int) Math.ceil(imageHeight / THUMB_SIZE.height);
				newWidth=newHeight=THUMB_SIZE.height;
				newSize.build(imageWidth / opts.inSampleSize, THUMB_SIZE.height);
				// Centres the 130-wide crop on the scaled width.
				x=(newSize.width - THUMB_SIZE.height) / 2;
			} else {
				opts.inSampleSize=(int) Math.ceil(imageWidth / THUMB_SIZE.width);
				newWidth=newHeight=THUMB_SIZE.width;
				newSize.build(THUMB_SIZE.width, imageHeight / opts.inSampleSize);
				y=(newSize.height - THUMB_SIZE.width) / 2;
			}
		} else {
			if (imageWidth >= THUMB_SIZE.width) {
				newWidth=THUMB_SIZE.width;
				// An image more than three times as wide as it is tall keeps x at 0, so it is cut
				// from the left edge rather than the centre.
				if (imageWidth < imageHeight * 3)
					x=(imageWidth - THUMB_SIZE.width) / 2;
			} else {
				newWidth=imageWidth;
			}
			if (imageHeight >= THUMB_SIZE.height) {
				newHeight=THUMB_SIZE.height;
				// Likewise, a very tall image keeps y at 0 and is cut from the top.
				if (imageHeight < imageWidth * 3)
					y=(imageHeight - THUMB_SIZE.height) / 2;
			} else {
				newHeight=imageHeight;
			}
		}
		Log.d("TA", path + ", " + imageWidth + ", " + imageHeight);
		Log.d("TA", path + ", " + x + ", " + y + ", " + newWidth + ", " + newHeight);
		// A failed bounds decode reports -1 for both sides, which passes the clamps unchanged and
		// also ends here with null.
		if (newWidth == imageWidth && newHeight == imageHeight) {
			return null;
		}
		return new Size(x, y, newWidth, newHeight);
	}

	/**
	 * No null check is needed: getLargeBitmap hands over only non-null bitmaps.
	 */
	public void setLargeBitmapInto(final ImageView imageView) {
		getLargeBitmap(imageView, new CompleteCallbackTuple<Bitmap, ImageView>() {

			@Override
			public void callback(Bitmap pic, ImageView image) {
				Log.d("TA", "is the bitmap recycled: " + pic.isRecycled());
				image.setImageBitmap(pic);
			}
		});
	}

	/**
	 * A null imageView skips tagging and the result is delivered regardless; share relies on that.
	 * Results are kept only in the large-picture memory cache.
	 */
	public void getLargeBitmap(final ImageView imageView, final CompleteCallbackTuple<Bitmap, ImageView> callback) {
		if (imageView != null)
			imageView.setTag(getPath());
		// 在本地列表中获取，如果没有则新建
		Bitmap bmp=PhotoBitmapCache.getLargePicCache().getBitmap(path);
		if (bmp == null || bmp.isRecycled()) {
			if (imageView != null)
				imageView.setTag(getPath());
			AsyncTask<Void, Void, Bitmap> task=new AsyncTask<Void, Void, Bitmap>() {
				public void decodeYUV(int[] out, byte[] fg, int width, int height) throws NullPointerException, IllegalArgumentException {
					int sz=width * height;
					if (out == null)
						throw new NullPointerException("buffer out is null");
					if (out.length < sz)
						throw new IllegalArgumentException("buffer out size " + out.length + " < minimum " + sz);
					if (fg == null)
						throw new NullPointerException("buffer 'fg' is null");
					if (fg.length < sz)
						throw new IllegalArgumentException("buffer fg size " + fg.length + " < minimum " + sz * 3 / 2);
					int i, j;
					int Y, Cr=0, Cb=0;
					for (j=0; j < height; j++) {
						int pixPtr=j * width;
						final int jDiv2=j >> 1;
						for (i=0; i < width; i++) {
							Y=fg[pixPtr];
							if (Y < 0)
								Y+=255;
							if ((i & 0x1) != 1) {
								final int cOff=sz + jDiv2 * width + (i >> 1) * 2;
								Cb=fg[cOff];
								if (Cb < 0) {
									Cb+=127;
								} else {
									Cb-=128;
								}
								Cr=fg[cOff + 1];
								if (Cr < 0) {
									Cr+=127;
								} else {
									Cr-=128;
								}
							}
							int R=Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
							if (R < 0) {
								R=0;
							} else if (R > 255) {
								R=255;
							}
							int G=Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1) + (Cr >> 3) + (Cr >> 4) + (Cr >> 5);
							if (G < 0) {
								G=0;
							} else if (G > 255) {
								G=255;
							}
							int B=Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6);
							if (B < 0) {
								B=0;
							} else if (B > 255) {
								B=255;
							}
							out[pixPtr++]=0xff000000 + (B << 16) + (G << 8) + R;
						}
					}
				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					// Checked again for the same reason as in the thumbnail task: an earlier
					// queued task may have decoded this path already.
					Bitmap pic=PhotoBitmapCache.getLargePicCache().getBitmap(path);
					if (pic != null && !pic.isRecycled())
						return pic;
					BitmapFactory.Options opts=new BitmapFactory.Options();
					opts.inJustDecodeBounds=true;
					if (isVideo) {
						// Videos use the platform's mini thumbnail; opts plays no part on this
						// path.
						pic=ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
					} else {
						BitmapFactory.decodeFile(path, opts);
						// Integer division again: 4000x3000 gives 3000/768 = 3 and 4000/1280 = 3,
						// so the sample size is 3; 1000x700 gives 0 and 0, so it stays 1. The
						// larger ratio wins so both sides shrink enough.
						int i=(int) Math.ceil(opts.outHeight / LARGE_SIZE.height);
						int j=(int) Math.ceil(opts.outWidth / LARGE_SIZE.width);
						if (i > 1 || j > 1) {
							if (i > j) {
								opts.inSampleSize=i;
							} else {
								opts.inSampleSize=j;
							}
						} else {
							opts.inSampleSize=1;
						}
						opts.inJustDecodeBounds=false;
						pic=BitmapFactory.decodeFile(path, opts);
					}
					// Stored before returning, so later requests for this path hit the cache.
					PhotoBitmapCache.getLargePicCache().putBitmap(path, pic);
					return pic;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					// A failed decode gives null and, as for thumbnails, no callback. A null
					// imageView comes from share and means the callback fires whatever the tag.
					if (callback != null && result != null)
						if (imageView == null || getPath().equals("" + imageView.getTag()))
							callback.callback(result, imageView);
				}
			};
			execute(task, new Void[] {});
		} else {
			if (callback != null)
				if (imageView == null || getPath().equals("" + imageView.getTag()))
					callback.callback(bmp, imageView);
		}
	}

	/**
	 * Every date helper reads the timestamp through getCalendar, in the device's default time
	 * zone.
	 */
	public String getYear() {
		Calendar calendar=getCalendar();
		return calendar.get(Calendar.YEAR) + "";
	}


	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String getMonthLocale() {
		Calendar calendar=getCalendar();
		// Short month name in the default locale, such as Jan in English; older releases fall back
		// to the number, 1 to 12.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		else
			return (calendar.get(Calendar.MONTH) + 1) + "";
	}

	public String getMonth() {
		Calendar calendar=getCalendar();
		// Calendar months start at 0, hence the +1: January is "1".
		return (calendar.get(Calendar.MONTH) + 1) + "";
	}

	public String getDay() {
		Calendar calendar=getCalendar();
		return calendar.get(Calendar.DAY_OF_MONTH) + "";
	}

	/**
	 * Padded to two digits, so 7 becomes "07".
	 */
	public String getHour() {
		int i=getCalendar().get(Calendar.HOUR_OF_DAY);
		if (i < 10)
			return "0" + i;
		return i + "";
	}

	public String getMinute() {
		int i=getCalendar().get(Calendar.MINUTE);
		if (i < 10)
			return "0" + i;
		return "" + i;
	}

	/**
	 * A fresh Calendar on each call, so callers may change it without touching this photo.
	 */
	public Calendar getCalendar() {
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return calendar;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "Photo [name=" + path + ", timestamp=" + timestamp + "]";
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size=size;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified=modified;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo=isVideo;
	}

	/**
	 * Serves both as a plain width and height and as a crop rectangle; x and y stay 0 unless the
	 * four-argument constructor sets them. build changes the object in place, which getThumbSize
	 * uses to hand back a second result.
	 */
	public static class Size {
		private int x, y, width, height;

		public Size(int x, int y, int width, int height) {
			super();
			this.x=x;
			this.y=y;
			this.width=width;
			this.height=height;
		}

		public Size(int width, int height) {
			super();
			build(width, height);
		}

		public void build(int width, int height) {
			this.width=width;
			this.height=height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

	}

	/**
	 * Videos are sent straight by file URI. Images go through getLargeBitmap with no view, are
	 * re-encoded as JPEG at quality 85 into a fixed file in the external cache, and that file is
	 * offered through a chooser.
	 */
	public void share(final Activity activity) {
		final Intent sharingIntent=new Intent(Intent.ACTION_SEND);

		if (isVideo()) {
			sharingIntent.setType("video/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
			activity.startActivity(Intent.createChooser(sharingIntent, "分享"));
		} else {
			getLargeBitmap(null, new CompleteCallbackTuple<Bitmap, ImageView>() {

				@Override
				public void callback(Bitmap result, ImageView imageView) {
					FileOutputStream fileOut=null;
					ByteArrayOutputStream bos=null;
					sharingIntent.setType("image/*");
					try {
						//存到本地 再从本地取出
						File compressJpg=new File(activity.getExternalCacheDir(), "分享图片.jpg");
						if (compressJpg.exists())
							compressJpg.delete();
						compressJpg.createNewFile();
						// Compressed into memory first, then written to the file in a single call.
						bos=new ByteArrayOutputStream();
						result.compress(Bitmap.CompressFormat.JPEG, 85, bos);
						byte[] bn=bos.toByteArray();
						fileOut=new FileOutputStream(compressJpg);
						fileOut.write(bn);
						Log.d("TimeAlbum", compressJpg.length() + "");
						Log.d("TimeAlbum", compressJpg.getAbsolutePath());
						sharingIntent.putExtra(Intent.EXTRA_TEXT, "来自“时间相册” 手机上最完美的相册");
						sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + compressJpg.getAbsolutePath()));
						activity.startActivity(Intent.createChooser(sharingIntent, "分享"));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fileOut != null)
							try {
								fileOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						if (bos != null)
							try {
								bos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}
			});
		}

	}

}
