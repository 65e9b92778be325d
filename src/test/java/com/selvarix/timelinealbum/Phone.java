package com.selvarix.timelinealbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;

import com.selvarix.timelinealbum.logic.encryption.SecurePhoto;
import com.selvarix.timelinealbum.logic.photo.PhotoListReader;
import com.selvarix.timelinealbum.view.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Random;

import javax.imageio.ImageIO;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Does the phone's part: serves the media store, files photos in it, starts the launcher and
 * its tabs, and lets the main looper and the background loading finish.
 */
public class Phone {

    /** Serves the media store, and decodes like a phone: no bitmap from a missing or broken file. */
    public static void boot() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The app keeps the secure folder's path from the first test of a run: empty it, as a new phone's is.
        File[] secure = new File(SecurePhoto.getSECURE_PHOTOS_DIR(RuntimeEnvironment.getApplication())).listFiles();
        for (File file : secure == null ? new File[0] : secure) file.delete();
    }

    /** Adds a media-store row for the file: its size, its time as date taken and added, its bounds. */
    public static void file(File file, boolean video) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        if (!video) {
            row.put(MediaStore.MediaColumns.WIDTH, Math.max(bounds.outWidth, 0));
            row.put(MediaStore.MediaColumns.HEIGHT, Math.max(bounds.outHeight, 0));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Writes a noisy JPEG of the given size, dated at time, and files it. */
    public static File photo(File dir, String name, int width, int height, long time) throws Exception {
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(time);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, random.nextInt());
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        file.setLastModified(time);
        file(file, false);
        return file;
    }

    /** Writes a video file of 60 kB, dated at time, and files it. */
    public static File video(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] data = new byte[60000];
        new Random(time).nextBytes(data);
        java.nio.file.Files.write(file.toPath(), data);
        file.setLastModified(time);
        file(file, true);
        return file;
    }

    /** The time of that day and hour in the default time zone. */
    public static long time(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    public static MainActivity launch() {
        // As in a new process, no photo groups are read yet.
        PhotoListReader.dirsByDate = null;
        PhotoListReader.dirsByFolder = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Starts the content of the current tab, as the phone's TabHost would. */
    public static Activity currentTab(MainActivity main) {
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return open(intent);
    }

    /** Starts the activity that the intent names, with that intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the main looper until the background tasks have had time to post their results. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
