/*
 * Builds the secure album from the files in SecurePhoto's directory and keeps it current while the
 * app runs. getDir scans the directory for IMG_TA-prefixed files and publishes the resulting Dir
 * in a static field; watch rebuilds that Dir, then adds a Photo to it whenever a matching file is
 * created. Photos get id 0 and the file's modification time as timestamp.
 */
package com.selvarix.timelinealbum.logic.encryption;

import android.content.Context;
import android.os.FileObserver;

import com.selvarix.timelinealbum.logic.photo.Dir;
import com.selvarix.timelinealbum.logic.photo.Photo;

import java.io.File;
import java.io.FilenameFilter;

public class SecureAlbum {

    /**
     * Replaced on each getDir call; the observer adds to whichever Dir is current when an event
     * arrives.
     */
    private static Dir dir;

    /**
     * Kept here so that the observer is not collected while it watches; a new watch replaces it.
     */
    private static FileObserver observer;

    public static void watch(final Context context) {
        //目录初始化
        new SecureAlbum().getDir(context);

        // Stopping the previous observer keeps repeated watch calls from leaving two watchers that
        // would each add the same photo.
        if (observer != null) observer.stopWatching();
        observer = new FileObserver(SecurePhoto.getSECURE_PHOTOS_DIR(context)) {
            @Override
            public void onEvent(int event, String path) {
                // Only creation events are handled; deletions or renames in the directory do not
                // change the album.
                if (event == FileObserver.CREATE) {
                    if (path.startsWith(SecurePhoto.SECURE_PHOTO_PREFIX)) {
                        File f = new File(new File(SecurePhoto.getSECURE_PHOTOS_DIR(context)), path);
                        //添加到列表（无顺序、无id，无感觉）
                        Photo photo = new Photo(0, f.getAbsolutePath(), f.lastModified());
                        dir.addPhoto(photo);
                    }
                }
            }
        };

        observer.startWatching();
    }

    public synchronized Dir getDir(Context context) {
        File secure = new File(SecurePhoto.getSECURE_PHOTOS_DIR(context));
        // The directory is created first so a fresh install has a directory for listFiles to read.
        if (!secure.exists()) secure.mkdirs();

        //加密目录构建
        Dir dir = new Dir();
        dir.setName("加密相册");
        dir.setSecureDir(true);

        // The prefix filter keeps only files named by the encrypt methods, which share the IMG_TA
        // prefix.
        for (File f : secure.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(SecurePhoto.SECURE_PHOTO_PREFIX);
            }
        })) {
            Photo photo = new Photo(0, f.getAbsolutePath(), f.lastModified());
            dir.addPhoto(photo);
        }
        // Publishing to the static field lets the observer started by watch append to this
        // listing.
        SecureAlbum.dir = dir;
        return dir;
    }
}
