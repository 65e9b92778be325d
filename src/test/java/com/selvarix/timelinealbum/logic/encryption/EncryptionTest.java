/*
 * Tests the secure album, the masked photos, the zip unpacking and the password store on a
 * Robolectric phone. Each test starts from a booted media store, a settings activity used as the
 * context and one 400x340 JPEG in Pictures, and afterwards the password is set back to 123456.
 * Secure photos are checked to leave their folder and come back renamed inside the secure folder.
 * Masked photos are checked to begin with the bundled cover image and to unpack to the original
 * bytes, but only with the password that was set when they were masked.
 */
package com.selvarix.timelinealbum.logic.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.selvarix.timelinealbum.Phone;
import com.selvarix.timelinealbum.logic.photo.Photo;
import com.selvarix.timelinealbum.view.SettingsActivity;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private Activity activity;

    private File original;

    @Before
    public void photo() throws Exception {
        Phone.boot();
        // The activity is needed only as a context for the encryption classes and the password
        // store.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        original = Phone.photo(new File(Environment.getExternalStorageDirectory(), "Pictures"), "p.jpg", 400, 340, 1000000L);
    }

    @After
    public void defaultPassword() {
        // The stored password lasts beyond one test, so restoring the default keeps the next test
        // starting from 123456.
        PasswordManager.getInstance().setPassword(activity, "123456");
    }

    @Test
    public void securePhotoMovesIntoTheSecureAlbum() {
        // The secure album is read once before the photo is added, and the read at the end must
        // then report the new file as its cover.
        new SecureAlbum().getDir(activity);
        File stored = new SecurePhoto(activity, new Photo(0, original.getPath(), 0)).encrypt();
        assertFalse(original.exists());
        assertTrue(stored.getName().matches("IMG_TA\\d+\\.jpg"));
        assertEquals(SecurePhoto.getSECURE_PHOTOS_DIR(activity), stored.getParent());
        // Decrypting a file that already lies in the secure folder returns that same file.
        assertEquals(stored, new SecurePhoto(activity, new Photo(0, stored.getPath(), 0)).decrypt());
        assertEquals(stored.getPath(), new SecureAlbum().getDir(activity).getCover().getPath());
    }

    @Test
    public void securePhotoCreatesTheSecureFolderItLacks() {
        // File.delete removes only an empty directory, and boot has emptied it, so encrypt has to
        // create the folder again.
        new File(SecurePhoto.getSECURE_PHOTOS_DIR(activity)).delete();
        File stored = new SecurePhoto(activity, new Photo(0, original.getPath(), 0)).encrypt();
        assertTrue(stored.isFile());
    }

    /**
     * Empties and deletes the mask folder, so the masked file made here is its only content, then
     * masks the original and returns the result.
     */
    private File mask() throws Exception {
        File dir = new File(MaskPhoto.SECURE_PHOTOS_DIR);
        File[] old = dir.listFiles();
        for (File file : old == null ? new File[0] : old) file.delete();
        dir.delete();
        return new MaskPhoto(activity, new Photo(0, original.getPath(), 0)).encrypt();
    }

    @Test
    public void maskedPhotoIsTheCoverAndAZipThatDecryptsToTheOriginal() throws Exception {
        byte[] bytes = Files.readAllBytes(original.toPath());
        File masked = mask();
        byte[] cover = Files.readAllBytes(new File("src/main/assets/zip_cover.jpg").toPath());
        // Only the cover's length is compared, because the zip follows the cover bytes in the same
        // file.
        assertArrayEquals(cover, Arrays.copyOf(Files.readAllBytes(masked.toPath()), cover.length));
        File plain = new MaskPhoto(activity, new Photo(0, masked.getPath(), 0)).decrypt();
        assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void maskedPhotoDecryptsOnceItsPlainCopyIsGone() throws Exception {
        byte[] bytes = Files.readAllBytes(original.toPath());
        PasswordManager.getInstance().setPassword(activity, "s3cret");
        File masked = mask();
        // The plain copy that masking leaves under zipfiles/ must exist and is removed here, so
        // decrypt has to unpack the zip with the stored password s3cret.
        assertTrue(new File(activity.getCacheDir(), "zipfiles/" + masked.getName()).delete());
        File plain = new MaskPhoto(activity, new Photo(0, masked.getPath(), 0)).decrypt();
        assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void aWrongPasswordDecryptsToNothing() throws Exception {
        File masked = mask();
        assertTrue(new File(activity.getCacheDir(), "zipfiles/" + masked.getName()).delete());
        // The password is changed after masking, so the zip cannot be opened and decrypt returns
        // null.
        PasswordManager.getInstance().setPassword(activity, "000000");
        assertNull(new MaskPhoto(activity, new Photo(0, masked.getPath(), 0)).decrypt());
    }

    @Test
    public void unzipSkipsAnEntryThatWouldLandOutsideTheFolder() throws Exception {
        File work = Files.createTempDirectory("zip").toFile();
        File zip = new File(work, "a.zip");
        AesZipFileEncrypter encrypter = new AesZipFileEncrypter(zip.getPath(), new AESEncrypterBC());
        // Joined to out/ without checks, the ../ entry would land at work/outside.jpg. It must be
        // skipped while the ordinary entry next to it is still extracted.
        encrypter.add(original, "../outside.jpg", "pw");
        encrypter.add(original, "inside.jpg", "pw");
        encrypter.close();
        ZipUtil.unzip(zip.getPath(), new File(work, "out").getPath(), "pw");
        assertTrue(new File(work, "out/inside.jpg").exists());
        assertFalse(new File(work, "outside.jpg").exists());
    }

    @Test
    public void passwordIsRealFakeOrWrongAgainstTheStoredPair() {
        PasswordManager passwords = PasswordManager.getInstance();
        assertEquals("123456", passwords.getPassword(activity));
        // Before updatePWD has stored a pair, even the current password 123456 counts as WRONG.
        assertEquals(PWState.WRONG, passwords.queryPWD(activity));
        // Stores 123456 as the real password and 654321 as the fake one, so the current 123456 now
        // reads as REAL.
        passwords.updatePWD(activity, "123456", "654321");
        assertEquals(PWState.REAL, passwords.queryPWD(activity));
        assertEquals(PWState.FAKE, passwords.setPassword(activity, "654321").queryPWD(activity));
        assertEquals(PWState.WRONG, passwords.setPassword(activity, "000000").queryPWD(activity));
        // A null real password keeps the stored real one, so getRealPWD still returns 123456.
        passwords.updatePWD(activity, null, "111111");
        assertEquals("123456", passwords.getRealPWD(activity));
    }

    @Test
    public void aPasswordMatchingBothIsReal() {
        PasswordManager passwords = PasswordManager.getInstance();
        // When the real and fake passwords are equal, a match reads as REAL, not FAKE.
        passwords.updatePWD(activity, "222222", "222222");
        assertEquals(PWState.REAL, passwords.setPassword(activity, "222222").queryPWD(activity));
    }
}
