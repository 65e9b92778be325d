/*
 * Robolectric tests that open GalleryActivity on folders seeded by photos() and check what the
 * screen shows. Tests cover the EXIF box rows for a photo, a video and a secure photo, and that a
 * page whose file was deleted cannot be shared. They also check that a single tap toggles the
 * header and info bar, and how double taps and drags change the image matrix. The helpers work
 * together: exifRows opens the box through the header button and reads its rows, tap and touch
 * dispatch raw MotionEvents, and idle advances the main looper's clock so delayed work runs before
 * the asserts.
 */
package com.selvarix.timelinealbum.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvarix.timelinealbum.Phone;
import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;
import com.selvarix.timelinealbum.widget.MyImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gallery's details: EXIF rows, taps, zoom and pan. DCIM/Camera holds b (with EXIF) and a
 * (without), Movies a video and the secure folder one photo.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * root is external storage; camera is DCIM/Camera, the folder the photo tests open.
     */
    private File root, camera;

    @Before
    public void photos() throws Exception {
        Phone.boot();
        root = Environment.getExternalStorageDirectory();
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // a.jpg is dated before b.jpg, yet the first test expects b.jpg on page 0 and a.jpg on
        // page 1, so the gallery puts the newer photo first.
        Phone.photo(camera, "a.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        ExifInterface exif = new ExifInterface(Phone.photo(camera, "b.jpg", 400, 340, Phone.time(2026, 3, 20, 10)).getPath());
        // These two tags become the shot-time and flash rows asserted in the first test; a.jpg
        // gets no tags.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:03:20 10:00:00");
        exif.setAttribute(ExifInterface.TAG_FLASH, "1");
        // Without this write-back the tags stay only in memory and b.jpg's box would lack those
        // rows.
        exif.saveAttributes();
        Phone.video(new File(root, "Movies"), "v.mp4", Phone.time(2026, 5, 1, 8));
        Phone.photo(new File(SecurePhoto.getSECURE_PHOTOS_DIR(RuntimeEnvironment.getApplication())), "IMG_TA1.jpg", 400, 340, Phone.time(2026, 4, 1, 8));
    }

    private GalleryActivity gallery(String dir) {
        return AppTest.gallery(AppTest.folder(new File(dir)), 0);
    }

    /** Toggles the EXIF box on and returns its rows, one line each. */
    private String exifRows(GalleryActivity gallery) {
        // The button toggles the box, so call this only while the box is hidden; on a shown box
        // the click hides it and the VISIBLE check fails.
        gallery.findViewById(R.id.page_header_g).findViewById(R.id.button2).performClick();
        ViewGroup box = (ViewGroup) gallery.findViewById(R.id.exif_wrapper);
        assertEquals(View.VISIBLE, box.getVisibility());
        String rows = "";
        // Every child must be a TextView or the cast throws; each row ends in "\n", and because
        // split drops trailing empty strings, split("\n").length counts the rows.
        for (int i = 0; i < box.getChildCount(); i++) {
            rows += ((TextView) box.getChildAt(i)).getText() + "\n";
        }
        return rows;
    }

    @Test
    public void infoButtonShowsTheExifRowsOfAPhotoAndSkipsEmptyFields() {
        GalleryActivity gallery = gallery(camera.getAbsolutePath());
        String rows = exifRows(gallery);
        assertEquals("路径 : " + new File(camera, "b.jpg").getAbsolutePath(), rows.split("\n")[0]);
        // (?s) lets .* run across the path row's line break; a 400x340 JPEG is well under a
        // megabyte, so its size reads "0." plus two digits and "M".
        assertTrue(rows.matches("(?s).*文件大小 : 0\\.\\d\\dM\n尺寸 : 400x340\n拍摄时间 : 2026:03:20 10:00:00\n闪光灯 : 1\n"));
        gallery.findViewById(R.id.page_header_g).findViewById(R.id.button2).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.exif_wrapper).getVisibility());

        ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.viewPager1)).setCurrentItem(1, false);
        Phone.settle();
        // a.jpg has no EXIF tags, and fields without values are skipped, leaving three rows.
        assertEquals(3, exifRows(gallery).split("\n").length);
    }

    @Test
    public void aPhotoWhoseFileIsGoneNeitherShowsNorShares() {
        GalleryActivity gallery = gallery(camera.getAbsolutePath());
        // The file is deleted after the gallery has loaded, so the header still counts it: page 2
        // of 2.
        assertTrue(new File(camera, "a.jpg").delete());
        ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.viewPager1)).setCurrentItem(1, false);
        Phone.settle();
        assertEquals("2/2", ((TextView) gallery.findViewById(R.id.page_header_g).findViewById(R.id.textView1)).getText().toString());
        shadowOf(gallery).clickMenuItem(R.id.menu_share);
        Phone.settle();
        // Sharing the missing file must start no activity at all.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void videosShowOnlyPathAndSizeAndSecurePhotosHideThem() {
        String rows = exifRows(gallery(new File(root, "Movies").getAbsolutePath()));
        // A video gives two rows, with the path row first.
        assertEquals(2, rows.split("\n").length);
        assertTrue(rows.startsWith("路径 : "));
        rows = exifRows(gallery(SecurePhoto.getSECURE_PHOTOS_DIR(RuntimeEnvironment.getApplication())));
        // A secure photo's box starts at the dimensions row and never reveals its path or size.
        assertTrue(rows.startsWith("尺寸 : "));
        assertFalse(rows.contains("路径") || rows.contains("文件大小"));
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are both set to time, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void tap(View view, long time) {
        // 160,235 is the centre of Robolectric's default 320x470 px screen.
        touch(view, MotionEvent.ACTION_DOWN, time, 160, 235);
        touch(view, MotionEvent.ACTION_UP, time + 10, 160, 235);
    }

    private static void idle(long millis) {
        // The 400 ms waits used below exceed Android's default double-tap timeout of 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTapShowsOrHidesHeaderAndInfoBar() {
        GalleryActivity gallery = gallery(new File(root, "Movies").getAbsolutePath());
        View image = gallery.findViewById(R.id.imageView1);
        // The header starts hidden, so the first tap shows it.
        assertEquals(View.GONE, gallery.findViewById(R.id.page_header_g).getVisibility());
        tap(image, SystemClock.uptimeMillis());
        idle(400);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.page_header_g).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.info_wrapper).getVisibility());
        tap(image, SystemClock.uptimeMillis());
        idle(400);
        assertEquals(View.GONE, gallery.findViewById(R.id.info_wrapper).getVisibility());
    }

    @Test
    public void doubleTapZoomsAndALiftSlidesAGapBack() {
        MyImageView image = (MyImageView) gallery(SecurePhoto.getSECURE_PHOTOS_DIR(RuntimeEnvironment.getApplication())).findViewById(R.id.imageView1);
        float fit = image.getScaleRate();
        // Fit scale 0.8 shrinks the 400 px wide photo to the 320 px screen width.
        assertEquals(0.8f, fit, 0.001f);
        long time = SystemClock.uptimeMillis();
        tap(image, time);
        // The second tap comes 100 ms after the first, inside the double-tap window.
        tap(image, time + 100);
        idle(400);
        // At scale 3 the 400x340 photo is 1200x1020 px.
        assertEquals(3f, image.getScale(), 0.001f);

        time = SystemClock.uptimeMillis();
        // The 1020 px tall image is dragged up 360 px, which leaves a gap under it.
        touch(image, MotionEvent.ACTION_DOWN, time, 160, 420);
        // The finger moves from y 420 to y 60, which is 360 px upward.
        touch(image, MotionEvent.ACTION_MOVE, time + 20, 150, 60);
        touch(image, MotionEvent.ACTION_UP, time + 40, 150, 60);
        idle(400);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        int screenHeight = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        // After the lift the image's bottom edge must sit on the screen's bottom: transY + 340 × 3
        // = 470, so transY = −550, within 0.5 px.
        assertEquals(screenHeight, values[Matrix.MTRANS_Y] + image.getImageHeight() * image.getScale(), 0.5f);

        time = SystemClock.uptimeMillis();
        tap(image, time);
        tap(image, time + 100);
        idle(400);
        // A second double tap returns the scale to the fit value.
        assertEquals(fit, image.getScale(), 0.001f);
    }
}
