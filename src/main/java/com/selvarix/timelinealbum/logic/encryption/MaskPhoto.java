/*
 * Hides a photo inside a file made of a bundled cover JPEG followed by a password-protected AES
 * zip of the original, stored under the external SecurePhotos directory. encrypt zips the source
 * with the password held by PasswordManager, writes the cover bytes and then the zip bytes to a
 * new IMG_TA-prefixed file, and repoints path to it; it also keeps a plain copy in the cache under
 * the same name. decrypt returns that cached copy if present, otherwise skips the cover by its
 * length, unzips and moves the extracted file into the cache. Both rely on CoverData yielding the
 * same cover bytes each time.
 */
package com.selvarix.timelinealbum.logic.encryption;

import android.app.Activity;
import android.os.Environment;

import com.selvarix.timelinealbum.logic.photo.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MaskPhoto extends Photo implements Decryption, Encryption {

    public static final String SECURE_PHOTO_PREFIX = "IMG_TA";

    /**
     * Built once at class load from the shared external storage root, not from the app cache as
     * SecurePhoto's directory is.
     */
    public static final String SECURE_PHOTOS_DIR = Environment.getExternalStorageDirectory() + "/SecurePhotos";

    private Activity activity;

    public MaskPhoto(Activity activity, Photo photo) {
        // The id is always 0; only path and timestamp come from the wrapped photo, and path is
        // later replaced by encrypt or decrypt.
        super(0, photo.getPath(), photo.getTimestamp());
        this.activity = activity;
    }

    /**
     * 加密，得到可以看得匿名照片
     */
    @Override
    public File encrypt() {
        String filePath = super.getPath();

        File f = new File(filePath);
        // Missing paths and directories yield null before any temporary file is created.
        if (!(f.exists() & f.isFile())) {
            return null;
        }
        // One fixed temp name in the cache, reused by every call and deleted after a successful
        // write.
        File zipFileTmp = new File(activity.getCacheDir(), "tmp.zip");

        //加密压缩
        ZipUtil.zip(f.getAbsolutePath(), zipFileTmp.getAbsolutePath(), PasswordManager.getInstance().getPassword(activity));

        // ZipUtil.zip only prints its errors, so the existence of the archive is the only success
        // check here.
        if (!zipFileTmp.exists()) {
            return null;
        }
        //创建加密照片
        new File(SECURE_PHOTOS_DIR).mkdirs();
        // Names come from the current millisecond time, e.g. IMG_TA, then the millis, then .jpg,
        // which keeps a JPEG extension and passes SecureAlbum's prefix filter.
        File maskPhoto = new File(SECURE_PHOTOS_DIR, createPhotoName());
        //保存加密文件副本
        try {
            // The plain copy shares the mask file's name so decrypt can find it by name and skip
            // unzipping; a failed copy is only logged and encryption continues.
            File copyOfPhotoFile = new File(getUnzipDir(), maskPhoto.getName());
            copyFile(f, copyOfPhotoFile);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        //向加密文件写入头
        try (FileOutputStream oos = new FileOutputStream(maskPhoto);
             InputStream zipIs = new FileInputStream(zipFileTmp)) {
            // The cover image goes first so the file opens as a picture; decrypt later skips
            // exactly getLength bytes to reach the archive.
            byte[] headerData = CoverData.getData(activity);
            oos.write(headerData);

            //写入加密压缩包数据
            byte[] bytes = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream, ending the loop; a 2500-byte archive is written as
            // chunks of 1024, 1024 and 452 bytes.
            while ((length = zipIs.read(bytes)) > 0) {
                oos.write(bytes, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        //删除临时文件
        zipFileTmp.delete();
        //更新路径
        path = maskPhoto.getAbsolutePath();

        // path now names the mask file, so calling decrypt on this same object reads back what was
        // just written.
        return maskPhoto;
    }

    private String createPhotoName() {
        return SECURE_PHOTO_PREFIX + System.currentTimeMillis() + ".jpg";
    }

    @Override
    public File decrypt() {
        String filePath = super.getPath();

        File zipFile = new File(filePath);
        // path is read as a mask file, so it must come from encrypt or from a listing of the
        // secure directory.
        if (!zipFile.exists()) return null;

        File zipDir = getUnzipDir();

        File unzipSaved = new File(zipDir, zipFile.getName());
        // A copy saved by encrypt or an earlier decrypt is returned directly, with no password
        // involved.
        if (unzipSaved.exists()) {
            path = unzipSaved.getAbsolutePath();
            return unzipSaved;
        }
        File tmpWorkPath = new File(activity.getCacheDir(), "zipfiles_tmp");
        // delete succeeds only on an empty directory; mkdirs then makes sure the work directory
        // exists.
        tmpWorkPath.delete();
        tmpWorkPath.mkdirs();

        //临时解码打压缩包
        File tmpFileZip = new File(tmpWorkPath, "tmp_zip.zip");

        FileOutputStream fos = null;
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            fos = new FileOutputStream(tmpFileZip);
            fis = new FileInputStream(zipFile);

            // Skipping the cover length leaves just the zip bytes; if the cover asset could not be
            // read the length is 0 and nothing is skipped.
            fis.skip(CoverData.getLength(activity));
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Failures, including a wrong password, are only logged by unzip; the directory listing
        // below detects the outcome.
        ZipUtil.unzip(tmpFileZip.getAbsolutePath(), tmpWorkPath.getAbsolutePath(), PasswordManager.getInstance().getPassword(activity));

        //移除临时文件
        tmpFileZip.delete();

        File actualDecryptedPhoto = null;
        // The last listed file wins; an archive built by encrypt holds one top-level entry, the
        // original photo.
        for (File file : tmpWorkPath.listFiles()) {
            actualDecryptedPhoto = file;
        }
        // Nothing extracted, e.g. a wrong password or a damaged archive.
        if (actualDecryptedPhoto == null) return null;

        // Moving the result into the unzip directory under the mask file's name makes the next
        // decrypt a cache hit.
        actualDecryptedPhoto.renameTo(unzipSaved);
        path = unzipSaved.getAbsolutePath();
        return unzipSaved;

    }

    /**
     * 获取解压目录
     */
    private File getUnzipDir() {
        // Shared by encrypt and decrypt as the store of plain copies keyed by mask file name.
        File unzipDir = new File(activity.getCacheDir(), "zipfiles");
        if (!unzipDir.exists())
            unzipDir.mkdirs();
        return unzipDir;
    }

    /**
     * Loads the zip_cover.jpg asset once per process and keeps its bytes and length in static
     * fields.
     */
    private static class CoverData {
        private static byte[] data;

        private static int length;

        public static byte[] getData(Activity activity) {
            // The interned class-name string is one shared object, so concurrent first calls load
            // the asset only once.
            synchronized (MaskPhoto.class.getName().intern()) {
                // A failed load leaves data null, so the next call tries again.
                if (data != null) return data;
                InputStream is = null;
                try {
                    byte[] buffer = new byte[1024];
                    is = activity.getAssets().open("zip_cover.jpg");
                    // Bytes are gathered into a growable list because the asset's size is not
                    // known in advance, then copied into an exact-size array.
                    List<Byte> byteList = new ArrayList<Byte>();
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        for (int i = 0; i < length; i++) {
                            byteList.add(buffer[i]);
                        }
                    }
                    data = new byte[byteList.size()];
                    for (int i = 0; i < byteList.size(); i++) {
                        data[i] = byteList.get(i);
                    }
                    CoverData.length = data.length;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return data;
            }
        }

        public static int getLength(Activity activity) {
            // Zero means not yet loaded or unreadable, so the loader runs; it sets length as a
            // side effect.
            if (length != 0) return length;
            getData(activity);
            return length;
        }

    }

    /**
     * Creates the destination if needed and copies the whole source in one channel transfer from
     * offset 0; both channels are closed even when the transfer throws.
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
