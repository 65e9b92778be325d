/*
 * Drives the screens end to end, opening each activity from the intent that the previous one
 * started and reading the texts, drawables and extras it shows. The helpers launch the app afresh,
 * which resets the static photo groups, or open a month or folder screen directly by its extra, or
 * tap a grid cell to follow into the gallery. The tapped photo travels between screens through
 * Session under selected_photo. Assertions rely on Phone.settle having let the background loads
 * post their results.
 */
package com.selvarix.timelinealbum.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarix.timelinealbum.Phone;
import com.selvarix.timelinealbum.R;
import com.selvarix.timelinealbum.logic.Camera;
import com.selvarix.timelinealbum.logic.Session;
import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;
import com.selvarix.timelinealbum.logic.photo.Dir;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The screens as a user reaches them from the launcher, over photos served by the media store:
 * DCIM/Camera holds a (5 Mar) and b (20 Mar), Pictures/Trips holds c (1 May, 9:00) and Movies
 * holds the video v (1 May, 8:00).
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private File camera;

    @Before
    public void photos() throws Exception {
        Phone.boot();
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File root = Environment.getExternalStorageDirectory();
        Phone.photo(camera, "a.jpg", 400, 340, Phone.time(2026, 3, 5, 10));
        Phone.photo(camera, "b.jpg", 400, 340, Phone.time(2026, 3, 20, 10));
        // c is at 9:00 and v at 8:00 on the same day, which later tests use to check the order
        // within 1 May.
        Phone.photo(new File(root, "Pictures/Trips"), "c.jpg", 400, 340, Phone.time(2026, 5, 1, 9));
        Phone.video(new File(root, "Movies"), "v.mp4", Phone.time(2026, 5, 1, 8));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int resId(Drawable drawable) {
        // Robolectric records which resource a drawable was created from, so tests compare
        // R.drawable ids instead of pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private Activity tab(MainActivity main, int index) {
        // Switching the tab only selects its spec, and Phone.currentTab then builds the activity
        // named by that spec's intent.
        main.getTabHost().setCurrentTab(index);
        return Phone.currentTab(main);
    }

    static Activity folder(File dir) {
        // Launching fills the groups that the folder screen reads. The screen is then opened with
        // the folder's absolute path as the_dir.
        Phone.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SysPhotosActivity.class);
        return Phone.open(intent.putExtra("the_dir", dir.getAbsolutePath()));
    }

    /** Taps the photo at that index of the folder's grid and opens the gallery it starts. */
    static GalleryActivity gallery(Activity folder, int index) {
        ((AbsListView) folder.findViewById(R.id.gridViewPhotos)).getChildAt(index)
                .findViewById(R.id.imageViewPhotoThumb).performClick();
        // The click only records the started intent, and Phone.open builds the gallery from it.
        return Phone.open(shadowOf(folder).getNextStartedActivity());
    }

    @Test
    public void launcherSetsTheGroupsGoingAndShowsThreeTabs() {
        MainActivity main = Phone.launch();
        String[] labels = {main.getString(R.string.menu_tl), main.getString(R.string.menu_sys), main.getString(R.string.menu_set)};
        Class<?>[] screens = {TimelineAlbumsActivity.class, SysAlbumsActivity.class, SettingsActivity.class};
        for (int i = 0; i < 3; i++) {
            Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(labels[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), content.getComponent().getClassName());
        }
        // Two months, May and March.
        assertEquals(2, PhotoListReader.dirsByDate.size());
        List<Dir> folders = PhotoListReader.dirsByFolder;
        // The camera folder comes first under its Chinese name, and the secure album comes last.
        assertEquals("相机", folders.get(0).getName());
        assertTrue(folders.get(folders.size() - 1).isSecureDir());
    }

    @Test
    public void timelineShowsAMonthARowAndOpensIt() {
        Activity timeline = Phone.currentTab(Phone.launch());
        AbsListView list = (AbsListView) timeline.findViewById(R.id.listView1);
        // Months run newest first, so May is row 0.
        View may = list.getChildAt(0), march = list.getChildAt(1);
        assertEquals("May", text(may, R.id.textView1));
        // May counts both c and the video v.
        assertEquals("2张", text(may, R.id.textView2));
        assertEquals("2026", text(may, R.id.the_year));
        assertEquals(View.VISIBLE, ((View) may.findViewById(R.id.the_year).getParent()).getVisibility());
        // The year bar shows only on a year's first row, so it is hidden for March, which is in
        // the same year as May.
        assertEquals(View.GONE, ((View) march.findViewById(R.id.the_year).getParent()).getVisibility());
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) may.findViewById(R.id.imageView1)).getDrawable();
        assertEquals(130, cover.getBitmap().getWidth());
        list.performItemClick(march, 1, 1);
        Intent open = shadowOf(timeline).getNextStartedActivity();
        assertEquals(TimelinePhotosActivity.class.getName(), open.getComponent().getClassName());
        // The extra is the year followed by the unpadded month number: 2026 and 3 give 20263.
        assertEquals("20263", open.getStringExtra("the_month"));
    }

    /**
     * The controller is kept so a test can pause and resume this same screen.
     */
    private ActivityController<TimelinePhotosActivity> monthScreen;

    private Activity month(String theMonth) {
        Phone.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimelinePhotosActivity.class);
        monthScreen = Robolectric.buildActivity(TimelinePhotosActivity.class, intent.putExtra("the_month", theMonth)).setup();
        Phone.settle();
        return monthScreen.get();
    }

    @Test
    public void monthShowsItsDaysAndOpensTheGallery() {
        Activity days = month("20263");
        View header = days.findViewById(R.id.page_header);
        assertEquals("Mar, 2026(2)", text(header, R.id.textView1));
        AbsListView rows = (AbsListView) days.findViewById(R.id.amazingListView1);
        // Days run newest first, so the 20th (a Friday) comes before the 5th (a Thursday).
        assertEquals("20日, Fri", text(rows.getChildAt(0), R.id.section_header));
        assertEquals("5日, Thu", text(rows.getChildAt(1), R.id.section_header));
        // The pinned header repeats the top section's day.
        assertEquals("20日, Fri", text(days.getWindow().getDecorView(), R.id.fix_sec_header));
        // Tapping a's thumbnail in the 5th's row stores that photo in Session and starts the
        // gallery.
        rows.getChildAt(1).findViewById(R.id.imageView1).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((Photo) Session.getSession().get("selected_photo")).getPath().endsWith("a.jpg"));
        // button1 closes the screen.
        header.findViewById(R.id.button1).performClick();
        assertTrue(days.isFinishing());
    }

    @Test
    public void dayHeaderNamesTheHolidayAndVideosCarryThePlayMark() {
        View row = ((AbsListView) month("20265").findViewById(R.id.amazingListView1)).getChildAt(0);
        // Labour Day comes from the holiday table and is appended in brackets after the day.
        assertEquals("1日, Fri(Labour Day)", text(row, R.id.section_header));
        assertEquals(R.drawable.blank_empty, resId(((ImageView) row.findViewById(R.id.imageViewP1)).getDrawable()));
        // c at 9:00 comes before v at 8:00. The photo slot gets blank_empty, the video slot gets
        // the play mark, and the unused third slot is invisible.
        assertEquals(R.drawable.video_play_white, resId(((ImageView) row.findViewById(R.id.imageViewP2)).getDrawable()));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView3).getVisibility());
    }

    @Test
    public void orderButtonFlipsDaysAndPhotosAndItsArt() {
        Activity days = month("20265");
        View order = days.findViewById(R.id.page_header).findViewById(R.id.button2);
        // order is the resting art, and one click switches it to order_up.
        assertEquals(R.drawable.order, resId(order.getBackground()));
        order.performClick();
        Phone.settle();
        assertEquals(R.drawable.order_up, resId(order.getBackground()));
        View row = ((AbsListView) days.findViewById(R.id.amazingListView1)).getChildAt(0);
        // Flipped, the older video v now leads the row.
        assertEquals(R.drawable.video_play_white, resId(((ImageView) row.findViewById(R.id.imageViewP1)).getDrawable()));

        days = month("20263");
        days.findViewById(R.id.page_header).findViewById(R.id.button2).performClick();
        Phone.settle();
        // March flips too, so the 5th comes first.
        assertEquals("5日, Thu", text(((AbsListView) days.findViewById(R.id.amazingListView1)).getChildAt(0), R.id.section_header));
        // Back from a photo, the flipped order stays.
        monthScreen.pause().resume();
        Phone.settle();
        assertEquals("5日, Thu", text(((AbsListView) days.findViewById(R.id.amazingListView1)).getChildAt(0), R.id.section_header));
    }

    @Test
    public void albumsListFoldersCameraFirstAndTheSecureAlbum() {
        Activity albums = tab(Phone.launch(), 1);
        AbsListView grid = (AbsListView) albums.findViewById(R.id.gridViewAlbum);
        // Each name carries its count. Movies counts its video, and the secure album 加密相册 has no
        // files after boot.
        String[] names = {"相机 (2)", "Trips (1)", "Movies (1)", "加密相册 (0)"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(grid.getChildAt(i), R.id.textViewAlbum));
        }
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.imageViewAlbumCover1)).getDrawable() instanceof BitmapDrawable);
        // The empty secure album shows the bundled zip_cover art instead of a photo.
        assertEquals(R.drawable.zip_cover, resId(((ImageView) grid.getChildAt(3).findViewById(R.id.imageViewAlbumCover1)).getDrawable()));
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals(SysPhotosActivity.class.getName(), open.getComponent().getClassName());
        // The camera folder opens as the photos screen with its absolute path as the_dir.
        assertEquals(camera.getAbsolutePath(), open.getStringExtra("the_dir"));
    }

    @Test
    public void albumNamesAreCutAtFourteenCharacters() throws Exception {
        Phone.photo(new File(Environment.getExternalStorageDirectory(), "ABCDEFGHIJKLMNOPQRST"), "d.jpg", 400, 340, Phone.time(2025, 1, 2, 10));
        AbsListView grid = (AbsListView) tab(Phone.launch(), 1).findViewById(R.id.gridViewAlbum);
        // Twenty letters become the first fourteen and an ellipsis, placed before the count.
        assertEquals("ABCDEFGHIJKLMN... (1)", text(grid.getChildAt(2), R.id.textViewAlbum));
    }

    @Test
    public void folderShowsItsPhotosAndOpensTheGallery() {
        Activity photos = folder(camera);
        View header = photos.findViewById(R.id.page_header3);
        // This header puts no space before the count, unlike the album grid.
        assertEquals("相机(2)", text(header, R.id.textView1));
        AbsListView grid = (AbsListView) photos.findViewById(R.id.gridViewPhotos);
        assertEquals(2, grid.getChildCount());
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.imageViewPhotoThumb)).getDrawable() instanceof BitmapDrawable);
        grid.getChildAt(0).findViewById(R.id.imageViewPhotoThumb).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.button1).performClick();
        assertTrue(photos.isFinishing());
    }

    @Test
    public void videoInAFolderShowsThePlayMarkAndPlays() {
        Activity movies = folder(new File(Environment.getExternalStorageDirectory(), "Movies"));
        View cell = ((AbsListView) movies.findViewById(R.id.gridViewPhotos)).getChildAt(0);
        // The grid cell of a video shows the play mark.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imageViewPhotoThumbP).getVisibility());
        View play = gallery(movies, 0).findViewById(R.id.imageViewP);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void galleryOpensOnTheTappedPhotoAndSwipes() {
        Activity albums = tab(Phone.launch(), 1);
        ((AbsListView) albums.findViewById(R.id.gridViewAlbum)).getChildAt(0).performClick();
        GalleryActivity gallery = gallery(Phone.open(shadowOf(albums).getNextStartedActivity()), 0);
        View header = gallery.findViewById(R.id.page_header_g);
        // The camera folder lists b (20 Mar) first, so the first cell opens as 1/2.
        assertEquals("1/2", text(header, R.id.textView1));
        // Month and day are unpadded, and the hour has two digits.
        assertEquals("2026-3-20 10:00", text(gallery.findViewById(R.id.info_wrapper), R.id.info_time));
        ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.viewPager1)).setCurrentItem(1, false);
        Phone.settle();
        assertEquals("2/2", text(header, R.id.textView1));
        assertEquals("2026-3-5 10:00", text(gallery.findViewById(R.id.info_wrapper), R.id.info_time));
    }

    @Test
    public void shareSendsAPhotoAsAJpegAndAVideoAsItself() {
        GalleryActivity gallery = gallery(folder(camera), 0);
        shadowOf(gallery).clickMenuItem(R.id.menu_share);
        Phone.settle();
        // The share goes through a chooser, and the real send intent is its EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File jpeg = new File(gallery.getExternalCacheDir(), "分享图片.jpg");
        // A photo is shared as a JPEG copy written under the external cache folder, sent by its
        // file URI.
        assertTrue(jpeg.length() > 0);
        assertEquals("file://" + jpeg.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        gallery = gallery(folder(new File(Environment.getExternalStorageDirectory(), "Movies")), 0);
        shadowOf(gallery).clickMenuItem(R.id.menu_share);
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // A video is sent under its own path, with no copy.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Movies/v.mp4"));
    }

    @Test
    public void deletingTheLastPhotoReopensOnTheOneBefore() {
        // Index 1 of the camera folder is a, the older photo.
        GalleryActivity gallery = gallery(folder(camera), 1);
        assertEquals("2/2", text(gallery.findViewById(R.id.page_header_g), R.id.textView1));
        shadowOf(gallery).clickMenuItem(R.id.menu_del);
        Phone.settle();
        assertFalse(new File(camera, "a.jpg").exists());
        assertEquals(GalleryActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        // The gallery restarts on b, handed over through Session, and the camera group shrinks to
        // one photo.
        assertTrue(((Photo) Session.getSession().get("selected_photo")).getPath().endsWith("b.jpg"));
        assertEquals(1, PhotoListReader.dirsByFolder.get(0).getPhotosSize());
    }

    @Test
    public void deletingTheOnlyPhotoClosesTheGallery() {
        GalleryActivity gallery = gallery(folder(new File(Environment.getExternalStorageDirectory(), "Pictures/Trips")), 0);
        shadowOf(gallery).clickMenuItem(R.id.menu_del);
        Phone.settle();
        // With nothing left to show, the gallery finishes.
        assertTrue(gallery.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/Trips/c.jpg").exists());
    }

    @Test
    public void mediaStoreChangesRebuildTheGroupsAndNewSecureFilesJoin() throws Exception {
        Phone.launch();
        Phone.photo(camera, "e.jpg", 400, 340, Phone.time(2026, 7, 4, 10));
        Phone.settle();
        // The watcher picks up the July photo and rebuilds the groups into three months.
        assertEquals(3, PhotoListReader.dirsByDate.size());
        List<Dir> folders = PhotoListReader.dirsByFolder;
        Dir secure = folders.get(folders.size() - 1);
        File secret = new File(SecurePhoto.getSECURE_PHOTOS_DIR(RuntimeEnvironment.getApplication()), "IMG_TA1.jpg");
        assertTrue(secret.createNewFile());
        // A file created straight in the secure folder, outside the media store, must join the
        // secure album within 5 s.
        for (int i = 0; i < 50 && secure.getPhotosSize() == 0; i++) {
            Thread.sleep(100);
        }
        // Watchers that earlier tests of this process started add it too: let them finish.
        Thread.sleep(500);
        assertEquals(secret.getAbsolutePath(), secure.getCover().getPath());
    }

    @Test
    public void settingsOpensAndEveryScreenReportsToTheProbe() {
        // Clears earlier logs so only this screen's MobileProbe events are counted.
        ShadowLog.clear();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().pause().get();
        assertEquals(1, ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildCount());
        String events = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileProbe")) {
            events += item.msg + ";";
        }
        // setup and pause produce exactly one resume and one pause event, in that order.
        assertEquals("onResume SettingsActivity;onPause SettingsActivity;", events);
    }

    @Test
    public void cameraStartsForItsResult() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Camera.start(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera is started for a result under the request code Camera.CAMERA_PIC_REQUEST, so
        // its reply can be matched.
        assertEquals(Camera.CAMERA_PIC_REQUEST, started.requestCode);
    }
}
