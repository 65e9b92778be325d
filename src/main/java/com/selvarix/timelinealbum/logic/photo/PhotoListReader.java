/*
 * Reads image and video rows from the Android media store and turns them into two cached groupings
 * of Dir objects, one by parent folder and one by year and month. query does the reading,
 * filtering and grouping; reload runs it, stores the results in the static volatile lists
 * dirsByDate and dirsByFolder, then calls notifyAll on the shared lock. getPhotosGroup answers
 * from the caches or starts a background reload, while the by-folder and by-date getters wait on
 * the lock until a reload fills their list. watch registers a media store observer so that each
 * image change triggers another reload.
 */
package com.selvarix.timelinealbum.logic.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.CompleteCallbackTuple;
import com.selvarix.timelinealbum.logic.encryption.SecureAlbum;
import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoListReader {
	/**
	 * size is in bytes, and width and height are in pixels, where 0 means unknown.
	 */
	private class DBDataHolder {
		String path;
		/**
		 * Milliseconds from DATE_TAKEN; query replaces a non-positive value with the file's
		 * last-modified time.
		 */
		long dateTaken;
		long dateAdded;
		long size;
		long width;
		long height;
		long id;
		/**
		 * Set only by queryVideo; image rows keep the default false.
		 */
		boolean isVideo;
		@Override
		public String toString() {
			return "DBDataHolder [path=" + path + ", dateTaken=" + dateTaken
					+ ", dateAdded=" + dateAdded + ", size=" + size
					+ ", width=" + width + ", height=" + height
					+ "]";
		}
	}

	/**
	 * Must be called on a thread with a Looper, because new Handler() binds the observer's
	 * callbacks to the calling thread's looper. The observer watches the external images URI and
	 * its descendants, not the video URI.
	 */
	public static void watch(final Context applicationContext) {
		ContentObserver change = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Rebuild the cached photo groups whenever the media store changes
				AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>(){
					 
					@Override
					protected Void doInBackground(Void... params) {
						reload(applicationContext);
						return null;
					}
				};
				// Plain execute uses the default serial executor, so refreshes run one after
				// another rather than overlapping.
				updateTask.execute();
			}
		};
		applicationContext
				.getContentResolver()
				.registerContentObserver(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						true, change);
	}
	
	/**
	 * Both caches stay null until the first reload, and each reload replaces the whole list rather
	 * than changing it in place.
	 */
	public static volatile List<Dir> dirsByDate;
	public static volatile List<Dir> dirsByFolder;
	private static final PhotoListReader instance = new PhotoListReader();
	public static PhotoListReader getInstance() {
		return instance;
	}
	
	private PhotoListReader(){
		
	}
	
	/**
	 * Answers at once from the caches when both are set. Otherwise the query runs in the
	 * background, and the callback on the UI thread.
	 */
	public void getPhotosGroup(final Context applicationContext,final CompleteCallbackTuple<List<Dir>,List<Dir>> callback){
		// Both caches must be set; if only one is, a full reload still runs.
		if(dirsByDate != null && dirsByFolder != null){
			if(callback != null){
				callback.callback(dirsByDate, dirsByFolder);
			}
			return;
		}
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				reload(applicationContext);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(callback != null){
					callback.callback(dirsByDate, dirsByFolder);
				}
			}
			
		};
		task.execute();
		
	}
	/**
	 * Runs the full query, replaces both cached lists and wakes the readers waiting on lock.
	 */
	private static void reload(Context applicationContext) {
		// Passing 0 for both lower bounds selects every row whose id is above zero, so this is a
		// full rescan.
		Map<String, List<Dir>> result = getInstance().query(
				applicationContext, 0, 0);
		// dirsByDate is written before dirsByFolder, so for a moment a reader can see the new date
		// list beside the old folder list.
		dirsByDate = result.get("dirsByDate");
		dirsByFolder = result.get("dirsByFolder");
		// Wake up callers waiting in getPhotosGroupByFolder / getPhotosGroupByDate
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * The monitor that the by-folder and by-date readers wait on until getPhotosGroup or a media
	 * store refresh has filled both caches.
	 */
	public static final Object lock = new Object();

	/**
	 * With no cached list, a background task blocks on lock until the list is filled. The
	 * callback then runs on the UI thread and is skipped if the list is still null.
	 */
	public void getPhotosGroupByFolder(final Context applicationContext,final CompleteCallback<List<Dir>> callback){
		if(dirsByFolder!=null){
			if(callback != null){
				callback.callback(dirsByFolder);
			}
			return;
		}
		AsyncTask<Void, Void, List<Dir>> updateTask = new AsyncTask<Void, Void, List<Dir>>(){
			 
			@Override
			protected List<Dir> doInBackground(Void... params) {
				if(dirsByFolder==null){
					synchronized (lock) {
						try {
							// Checked again under the lock, so a notify before the wait is not missed.
							while(dirsByFolder==null)
								lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
					
				}
				
				return dirsByFolder;
			}
			
			@Override
			protected void onPostExecute(List<Dir> result) {
				if(result!=null && callback != null){
					callback.callback(result);
				}
			};
		};
		// The wait blocks a pool thread, not the serial queue that the loads run on.
		updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public void getPhotosGroupByDate(final Context applicationContext,final CompleteCallback<List<Dir>> callback){
		if(dirsByDate!=null){
			if(callback != null){
				callback.callback(dirsByDate);
			}
			return;
		}
		AsyncTask<Void, Void, List<Dir>> updateTask = new AsyncTask<Void, Void, List<Dir>>(){
			 
			@Override
			protected List<Dir> doInBackground(Void... params) {
				if(dirsByDate==null){
					synchronized (lock) {
						try {
							while(dirsByDate==null)
								lock.wait();
						} catch (InterruptedException e) {
							// After an interrupt the loop ends, so the returned list may still be
							// null.
							e.printStackTrace();
						}
					}
				}
				return dirsByDate;
			}
			
			@Override
			protected void onPostExecute(List<Dir> result) {
				if(result!=null && callback != null){
					callback.callback(result);
				}
			};
		};
		updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Builds both groupings from the media store, images first, then videos. Rows whose file is
	 * missing, at most 50000 bytes, or inside the secure photos folder are dropped. Each kept item
	 * goes into one folder group, and also into one month group when its timestamp is positive.
	 * Both lists keep the order in which their groups first appear; the secure album ends the
	 * folder groups.
	 */
	final Map<String, List<Dir>> query(Context applicationContext,
			long fromImg, long fromVideo) {
		// Images are added before videos, so a folder or month that has both is created by its
		// first image.
		List<DBDataHolder> temp = new ArrayList<DBDataHolder>();
		temp.addAll(queryImage(
				applicationContext,
				MediaStore.Images.Media._ID + ">?",
				new String[] { String.valueOf(fromImg) }
				));
		temp.addAll(queryVideo(
				applicationContext,
				MediaStore.Images.Media._ID + ">?",
				new String[] { String.valueOf(fromVideo) }
				));
		List<Dir> dirsByFolder = new ArrayList<Dir>();
		List<Dir> dirsByDate = new ArrayList<Dir>();
		HashMap<String, Dir> dirmapByFolder = new HashMap<String, Dir>();
		HashMap<String, Dir> dirmapByDate = new HashMap<String, Dir>();
		
		for(DBDataHolder dbDataHolder : temp){
			String path = dbDataHolder.path;
			File currentFile = new File(path);
			// Media store rows can point at files that have since been deleted, and the row size
			// alone cannot show that.
			boolean goodFile = currentFile.exists();
			goodFile &= currentFile.isFile();
			// Skip small files and missing files
			if (dbDataHolder.size <= 50000 ||
				!goodFile) {
				continue;
			}
			// Skip images whose known dimensions are not both above 320 pixels
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
					&& dbDataHolder.width!=0
					&& dbDataHolder.height!=0
					&& (dbDataHolder.width <=320
					|| dbDataHolder.height <=320) ){
				continue;
			}
			File target = currentFile.getAbsoluteFile();
			// The folder group key is the parent directory's absolute path.
			String key = target.getParent();
			
			if(key.equals(SecurePhoto.getSECURE_PHOTOS_DIR(applicationContext))){
				continue;
			}
			// DATE_TAKEN can be 0 or missing, and the file's modification time stands in for it
			// then.
			Photo photo = new Photo(
					dbDataHolder.id,
					target.getAbsolutePath(),
					dbDataHolder.dateTaken > 0 ? dbDataHolder.dateTaken : target.lastModified());
			photo.setSize(dbDataHolder.size);
			photo.setModified(target.lastModified());
			photo.setVideo(dbDataHolder.isVideo);
			if(key == null){
				key = "/";
			}
			Dir dirF = dirmapByFolder.get(key);
			if(dirF == null){
				// Absolute path of the Camera folder under the public DCIM directory, compared
				// against each new folder key.
				String base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera").getAbsolutePath();
				Log.d("TimeAlbum",base);
				dirF = new Dir();
				String name;
				// The key "/" gets the name "sdcard", the camera folder gets a fixed display name,
				// and any other key gets its last path segment; for example
				// "/storage/x/Pictures/Screens" becomes "Screens".
				if(key.equals("/"))
					name = "sdcard";
				else if(key.equals(base))
					name = "相机";
				else
					name = key.substring(key.lastIndexOf("/")+1, key.length());
				dirF.setFolderDir(true);
				dirF.setName(name);
				dirmapByFolder.put(key, dirF);
				// The camera folder always goes first
				if(base.equals(key)){
					List<Dir> newDirsFolder = new ArrayList<Dir>();
					newDirsFolder.add(dirF);
					newDirsFolder.addAll(dirsByFolder);
					dirsByFolder = newDirsFolder;
				}else{
					dirsByFolder.add(dirF);
				}
				
			}
			// The folder cover is cleared each time a photo is added, so folder groups leave this
			// method without a cover.
			dirF.setCover(null);
			dirF.addPhoto(photo);
			// Items with a timestamp of 0 or less stay in their folder group but join no month
			// group.
			if(photo.getTimestamp() > 0){
				String dirName = photo.getYear() + "_" + photo.getMonth();
				Dir dirD = dirmapByDate.get(dirName);
				if(dirD == null){
					dirD = new Dir();
					dirmapByDate.put(dirName, dirD);
					dirsByDate.add(dirD);
					dirD.setName(dirName);
				}
				// The month cover ends as the newest item; timestamps of 100, 300 and 200 give
				// 100, then 300, and 200 does not replace it.
				if(dirD.getCover()==null){
					dirD.setCover(photo);
				}else if(photo.getTimestamp() > dirD.getCover().getTimestamp()){
					dirD.setCover(photo);
				}
				dirD.addPhoto(photo);
			}
			
			
		}
		// Appended after the loop, so it stays last even when the camera folder is moved to the
		// front.
		dirsByFolder.add(new SecureAlbum().getDir(applicationContext));
		// These keys must match the names reload reads back.
		Map<String, List<Dir>> result = new HashMap<String, List<Dir>>();
		result.put("dirsByDate", dirsByDate);
		result.put("dirsByFolder", dirsByFolder);
		return result;
	}

	@SuppressLint("InlinedApi")
	private List<DBDataHolder> queryImage(Context applicationContext, String selection,
			String[] selectionArgs) {
		String[] projection;
		// Width and height are requested only from API 15 on; on older levels they are left out of
		// the projection and the reader stores 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			projection = new String[] {
					MediaStore.Images.Media._ID, //0
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.SIZE,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.DATE_ADDED,
					MediaStore.Images.ImageColumns.SIZE,
					MediaStore.Images.ImageColumns.WIDTH,
					MediaStore.Images.ImageColumns.HEIGHT,
					MediaStore.Images.ImageColumns.MIME_TYPE
			};
		}else{
			projection = new String[] {
					MediaStore.Images.Media._ID, //0
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.SIZE,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.DATE_ADDED,
					MediaStore.Images.ImageColumns.SIZE,
					MediaStore.Images.ImageColumns.MIME_TYPE
			};
		}
		Cursor cursor = null;
		List<DBDataHolder> result = new ArrayList<DBDataHolder>();
		try {
			cursor = applicationContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor != null) {
				// On an empty cursor moveToFirst fails and isAfterLast is already true, so the
				// loop body never runs and an empty list is returned.
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					try{
						DBDataHolder data = new DBDataHolder();
						data.id = cursor.getLong(cursor
								.getColumnIndex(MediaStore.Images.Media._ID));
						data.path = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.MediaColumns.DATA));
						data.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
						data.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
						data.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
							data.width = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
							data.height = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
						}else{
							data.width = 0;
							data.height = 0;
						}
						result.add(data);
					}finally{
						cursor.moveToNext();
					}
					
				}
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	private List<DBDataHolder> queryVideo(Context applicationContext, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String[] projection = new String[] {
				MediaStore.Video.Media._ID, //0
				MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.SIZE,
				MediaStore.Video.VideoColumns.BUCKET_ID,
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DATE_TAKEN,
				MediaStore.Video.VideoColumns.DATE_ADDED,
				MediaStore.Video.VideoColumns.SIZE,
				MediaStore.Video.VideoColumns.MIME_TYPE
		};
		List<DBDataHolder> result = new ArrayList<DBDataHolder>();
		try {
			cursor = applicationContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Video.Media.DATE_TAKEN + " DESC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					try{
						DBDataHolder data = new DBDataHolder();
						data.id = cursor.getLong(cursor
								.getColumnIndex(MediaStore.Video.Media._ID));
						data.path = cursor
								.getString(cursor
										.getColumnIndex(MediaStore.Video.Media.DATA));
						data.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
						data.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
						data.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
						// Videos carry no dimensions, so query's size filter on width and height
						// never drops them.
						data.width = 0;
						data.height = 0;
						data.isVideo = true;
						Log.d("TimeAlbum", data.toString());
						result.add(data);
					}finally{
						cursor.moveToNext();
					}
					
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Tests whether at least one byte can be read from the file at the given path.
	 */
	private boolean fileSizeBiggerThanZero(String targetFile) {
		long fileSize = 0;
		InputStream fileInputStream = null;
		try {
			byte[] buffer = new byte[1];
			fileInputStream = new FileInputStream(targetFile);
			// read returns -1 for an empty file and 1 when a byte is read; when opening or reading
			// throws, fileSize stays 0, so all three cases other than 1 return false.
			fileSize = fileInputStream.read(buffer, 0, buffer.length);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null){
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fileSize <= 0){
			return false;
		}
		return true;
	}
}
