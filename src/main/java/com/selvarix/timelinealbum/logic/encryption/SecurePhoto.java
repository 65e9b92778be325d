/*
 * Moves a photo into a SecurePhotos folder inside the app's cache directory under an
 * IMG_TA-prefixed, time-based name, without changing its contents. encrypt copies the file there
 * and then deletes the original, while decrypt just returns the file at the current path. The
 * folder path is computed from the first context supplied and reused, and SecureAlbum lists and
 * watches the same folder.
 */
package com.selvarix.timelinealbum.logic.encryption;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvarix.timelinealbum.logic.photo.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SecurePhoto extends Photo implements Decryption, Encryption {

    public static final String SECURE_PHOTO_PREFIX = "IMG_TA";

    /**
     * Null until first requested; set once from the first context and not recomputed afterwards.
     */
    private static String SECURE_PHOTOS_DIR = null;

    public static String getSECURE_PHOTOS_DIR(Context context) {
        if (SECURE_PHOTOS_DIR == null) {
            SECURE_PHOTOS_DIR = new File(context.getCacheDir(), "SecurePhotos").getAbsolutePath();
        }
        return SECURE_PHOTOS_DIR;
    }


    private Activity activity;

    public SecurePhoto(Activity activity, Photo photo) {
        // The id is always 0; only path and timestamp come from the wrapped photo.
        super(0, photo.getPath(), photo.getTimestamp());
        this.activity = activity;
    }

    @Override
    public File encrypt() {
        File op = new File(super.path);
        // A missing source is not treated as a failure: the original File is returned as is rather
        // than null.
        if (op.exists()) {
            // Names come from the current millisecond time, e.g. IMG_TA, then the millis, then
            // .jpg, which SecureAlbum's prefix filter accepts.
            File secureStoredFile = new File(getSECURE_PHOTOS_DIR(activity), createPhotoName());
            Log.d("TimeAlbum", secureStoredFile.getAbsolutePath());
            //复制文件
            secureStoredFile.getParentFile().mkdirs();
            try {
                copyFile(op, secureStoredFile);
            } catch (IOException e) {
                e.printStackTrace();
                // On copy failure the original stays in place and null is returned.
                return null;
            }
            // The original is deleted only after a complete copy; path is not updated, so this
            // object still names the old location.
            op.delete();
            op = secureStoredFile;
        }
        return op;
    }

    /**
     * 生成以“IMG_TA”开头的文件
     */
    private String createPhotoName() {
        return SECURE_PHOTO_PREFIX + System.currentTimeMillis() + ".jpg";
    }

    @Override
    public File decrypt() {
        // The stored file is the unchanged photo, so decrypt only wraps the current path and does
        // not check that it exists.
        return new File(super.path);
    }

    /**
     * Creates the destination if missing, copies the whole source in one channel transfer and
     * closes both channels even on failure.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
