/*
 * Tests the photo logic beneath the screens: the media-store query with its folder and date
 * groups, thumbnails and their memory and disk caches, the bitmap queue cache, EXIF reading, day
 * sorting, the background reading of groups and the holiday names. Each test boots the phone,
 * points the photo cache at the app's cache folder and works in external Pictures. The photos are
 * real JPEGs that Phone writes and files in the media store, so the code reads them through the
 * same query it uses on a device.
 */
package com.selvarix.timelinealbum.logic.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.selvarix.timelinealbum.Phone;
import com.selvarix.timelinealbum.logic.CompleteCallback;
import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoLogicTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File pictures;

    @Before
    public void boot() {
        Phone.boot();
        // Photo keeps its cache folder statically, and nothing here launches MainActivity, so the
        // test sets it the way onCreate does.
        Photo.setCacheDir(context.getCacheDir());
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
    }

    @Test
    public void queryKeepsOnlyLargeImagesOutsideTheSecureFolderAndPutsTheCameraFirst() throws Exception {
        Phone.photo(pictures, "good.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        Phone.photo(pictures, "narrow.jpg", 300, 600, Phone.time(2026, 3, 6, 10));
        File small = new File(pictures, "small.jpg");
        // A thousand zero bytes are no JPEG, so Phone.file records a width and height of 0 for
        // this row.
        Files.write(small.toPath(), new byte[1000]);
        Phone.file(small, false);
        // The row stays in the media store while its file is gone.
        assertTrue(Phone.photo(pictures, "gone.jpg", 400, 340, Phone.time(2026, 3, 7, 10)).delete());
        // This photo is filed in the media store but lies in the secure folder, so it must not
        // show up as an ordinary photo.
        Phone.photo(new File(SecurePhoto.getSECURE_PHOTOS_DIR(context)), "IMG_TA9.jpg", 400, 340, Phone.time(2026, 3, 8, 10));
        Phone.photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "cam.jpg", 400, 340, Phone.time(2026, 3, 1, 10));

        Map<String, List<Dir>> groups = PhotoListReader.getInstance().query(context, 0, 0);
        List<Dir> folders = groups.get("dirsByFolder");
        // Of the Pictures rows only good.jpg survives. narrow.jpg at 300x600, the unreadable
        // small.jpg and the deleted gone.jpg are all dropped. The camera folder comes first under
        // its Chinese name although its photo is the oldest, and the secure album comes last.
        assertEquals(3, folders.size());
        assertEquals("相机", folders.get(0).getName());
        assertEquals("Pictures", folders.get(1).getName());
        assertEquals(1, folders.get(1).getPhotosSize());
        assertTrue(folders.get(2).isSecureDir());

        // Every kept photo is from March, so there is one month group. Its cover is good.jpg and
        // its days start with the 5th, while getPhotos(false) starts with cam.jpg from the 1st.
        Dir march = groups.get("dirsByDate").get(0);
        assertEquals(1, groups.get("dirsByDate").size());
        assertTrue(march.getCover().getPath().endsWith("good.jpg"));
        List<Dir> days = march.getDayDirs();
        assertEquals("5", days.get(0).getDay());
        assertEquals("1", days.get(1).getDay());
        assertTrue(march.getPhotos(false).get(0).getPath().endsWith("cam.jpg"));
    }

    @Test
    public void thumbnailIsA130SquareCentreCropKeptInMemoryAndOnDisk() throws Exception {
        File file = Phone.photo(pictures, "t.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        Photo photo = new Photo(1, file.getAbsolutePath(), file.lastModified());
        ImageView view = new ImageView(context);
        photo.setThumbBitmapInto(view);
        Phone.settle();
        Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(130, thumb.getWidth());
        assertEquals(130, thumb.getHeight());
        // 400x340 decodes at 1/2 and scales to 200x130, so the crop starts 35 px in.
        assertTrue(shadowOf(thumb).getDescription().contains("at (35,0) with width 130 and height 130"));
        // Once the thumbnail is shown, isInCache reports it.
        assertTrue(photo.isInCache());

        // With the memory cache cleared and the source file deleted, a 130-wide thumbnail can only
        // come from the copy on disk.
        PhotoBitmapCache.getThumbPicCache().clearAll();
        assertTrue(file.delete());
        ImageView again = new ImageView(context);
        photo.setThumbBitmapInto(again);
        Phone.settle();
        assertEquals(130, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void thumbnailOfAPhotoThatDecodesToTheSizeStaysUsable() throws Exception {
        // The photo is square, and its decode already has the thumbnail's size. The bitmap that
        // ends up in the view must not be recycled.
        File file = Phone.photo(pictures, "s.jpg", 390, 390, Phone.time(2026, 3, 5, 10));
        ImageView view = new ImageView(context);
        new Photo(1, file.getAbsolutePath(), file.lastModified()).setThumbBitmapInto(view);
        Phone.settle();
        assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void everyThumbnailOfAFastScrollLoads() throws Exception {
        Photo[] photos = new Photo[40];
        for (int i = 0; i < photos.length; i++) {
            File file = Phone.photo(pictures, i + ".jpg", 200, 200, Phone.time(2026, 3, 5, 10));
            photos[i] = new Photo(i, file.getAbsolutePath(), file.lastModified());
        }
        // All 40 loads start at once with no settling in between, the way a fast scroll would
        // start them.
        for (Photo photo : photos) photo.setThumbBitmapInto(new ImageView(context));
        for (Photo photo : photos) {
            // Each photo gets up to 100 polls of 100 ms, because loading runs in the background
            // and no load may be dropped.
            for (int i = 0; i < 100 && !photo.isInCache(); i++) Thread.sleep(100);
            assertTrue(photo.isInCache());
        }
    }

    @Test
    public void aBitmapPutAgainUnderItsKeyIsNotEvictedWithTheOldEntry() {
        // a is put twice and then b is added. Whatever b evicts may take the replaced bitmap, but
        // the current one under a must stay unrecycled and still be returned.
        PhotoBitmapCache.BitmapQueueCache cache = new PhotoBitmapCache.BitmapQueueCache(2);
        Bitmap current = Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888);
        cache.putBitmap("a", Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888));
        cache.putBitmap("a", current);
        cache.putBitmap("b", Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888));
        assertFalse(current.isRecycled());
        assertEquals(current, cache.getBitmap("a"));
    }

    @Test
    public void exifOfAMissingFileIsEmpty() {
        // A missing file gives null dimensions and a null location instead of throwing.
        EXIF exif = new EXIF(new File(pictures, "missing.jpg").getPath());
        assertNull(exif.getDimensions());
        assertNull(exif.getLocation());
    }

    @Test
    public void dirsOfOneDayKeepTheirOrder() throws Exception {
        List<Dir> dirs = new ArrayList<Dir>();
        // Two dirs on 5 Mar, at 9:00 and 10:00. sortDirs with false must leave dirs of the same
        // day in the order they were given.
        for (int hour = 9; hour < 11; hour++) {
            Dir dir = new Dir();
            dir.addPhoto(new Photo(hour, "/p" + hour + ".jpg", Phone.time(2026, 3, 5, hour)));
            dirs.add(dir);
        }
        List<Dir> sorted = new ArrayList<Dir>(dirs);
        Dir.sortDirs(sorted, false);
        assertEquals(dirs, sorted);
    }

    @Test
    public void groupsAreReadInTheBackgroundAndWakeTheWaitingReaders() throws Exception {
        Phone.photo(pictures, "g.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        // Clearing both static groups makes the reader start from nothing.
        PhotoListReader.dirsByDate = null;
        PhotoListReader.dirsByFolder = null;
        final List<List<Dir>> read = new ArrayList<List<Dir>>();
        // The callback is registered before any read starts, so it has to wait until the groups
        // are filled.
        PhotoListReader.getInstance().getPhotosGroupByFolder(context, new CompleteCallback<List<Dir>>() {
            public void callback(List<Dir> dirs) {
                read.add(dirs);
            }
        });
        PhotoListReader.getInstance().getPhotosGroup(context, null);
        // The UI thread stays idle: the query runs in the background.
        for (int i = 0; i < 50 && PhotoListReader.dirsByFolder == null; i++) Thread.sleep(100);
        Phone.settle();
        // The two folders are Pictures with g.jpg and the secure album.
        assertEquals(2, read.get(0).size());
    }

    @Test
    public void aMediaStoreChangeWakesAWaitingReader() throws Exception {
        PhotoListReader.dirsByDate = null;
        PhotoListReader.dirsByFolder = null;
        // Here nothing starts a read. The waiting by-date reader must be woken by the watcher when
        // m.jpg is inserted.
        PhotoListReader.watch(context);
        final List<List<Dir>> read = new ArrayList<List<Dir>>();
        PhotoListReader.getInstance().getPhotosGroupByDate(context, new CompleteCallback<List<Dir>>() {
            public void callback(List<Dir> dirs) {
                read.add(dirs);
            }
        });
        Phone.photo(pictures, "m.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        Phone.settle();
        // One month, March, holds the new photo.
        assertEquals(1, read.get(0).size());
    }

    @Test
    public void holidaysAreNamedForTheLocale() {
        long nationalDay = Phone.time(2026, 10, 1, 12);
        // 1 Oct is in the table: Locale.CHINA has the language zh and gets the Chinese name, and
        // Locale.US gets the English one. 5 Mar matches no row, so that list is empty.
        assertEquals("国庆节", Holiday.getInstance().getHoliday(nationalDay, Locale.CHINA).get(0).getName());
        assertEquals("National Day", Holiday.getInstance().getHoliday(nationalDay, Locale.US).get(0).getName());
        assertTrue(Holiday.getInstance().getHoliday(Phone.time(2026, 3, 5, 12), Locale.US).isEmpty());
    }
}
