/*
 * Wraps the winzipaes library to write and read password-protected AES zip archives. zip walks a
 * file or directory tree recursively and adds each regular file with its relative path as the
 * entry name; unzip extracts every entry into an output directory, skipping entries whose resolved
 * paths fall outside it. Both report failures only by printing stack traces, so callers learn the
 * result by checking the files on disk.
 */
package com.selvarix.timelinealbum.logic.encryption;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.AESEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.DataFormatException;

public final class ZipUtil {

    /**
     * Entry names start from the source's own name: zipping photo.jpg gives entry photo.jpg, and a
     * folder album holding a.jpg gives album/a.jpg.
     */
    public static void zip(String srcFile, String destPath, String passwd){
        AESEncrypter encrypter = new AESEncrypterBC();
        AesZipFileEncrypter zipFileEncrypter = null;
        try {
            zipFileEncrypter = new AesZipFileEncrypter(destPath,encrypter);
            ZipUtil.doZip(new File(srcFile), zipFileEncrypter, "",passwd);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Closed in finally so the output file is released even after a failed add.
            if (zipFileEncrypter != null) {
                try {
                    zipFileEncrypter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Regular files become entries; directories recurse with their name and a separator appended
     * to the prefix, so an empty directory adds nothing.
     */
    private static void doZip(File file,AesZipFileEncrypter encrypter,String pathForEntry,String passwd) throws IOException{
        if (file.isFile()) {
            encrypter.add(file, pathForEntry + file.getName(),passwd);
            return;
        }
        String s = pathForEntry + file.getName() + File.separator;
        for (File subFile : file.listFiles()) {
            doZip(subFile, encrypter, s,passwd);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the trailing separator keeps
     * /data/outer/x from counting as inside /data/out.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    public static void unzip(String inFile, String outDir,String passwd){
        File outDirectory = new File(outDir);
        if(!outDirectory.exists()){
            outDirectory.mkdir();
        }
        AESDecrypter decrypter = new AESDecrypterBC();
        AesZipFileDecrypter zipDecrypter  = null;
        try{
            zipDecrypter = new AesZipFileDecrypter(new File(inFile),decrypter);
            // A static field of the library class, so the UTF-8 name decoding applies to every
            // decrypter in the process.
            AesZipFileDecrypter.charset = "utf-8";
            List<ExtZipEntry> entryList = zipDecrypter.getEntryList();
            for(ExtZipEntry entry : entryList){
                String eName = entry.getName();
                //create dir
                String dir = eName.substring(0,eName.lastIndexOf(File.separator) + 1);
                File extractDir = new File(outDir,dir);
                File extractFile = new File(outDir + File.separator + eName);
                // An entry such as ../x resolves outside outDir and is skipped silently instead of
                // aborting the rest.
                if (!isInside(outDirectory, extractDir) || !isInside(outDirectory, extractFile)) {
                    continue;
                }
                if(!extractDir.exists()) extractDir.mkdirs();
                try {
                    zipDecrypter.extractEntry(entry,extractFile,passwd);
                } catch (IOException | DataFormatException e) {
                    // A wrong password or a damaged entry leaves no partial file behind.
                    extractFile.delete();
                    // Rethrowing stops extraction of the remaining entries; the outer handlers
                    // only log.
                    throw e;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } finally {
            if(zipDecrypter != null){
                try {
                    zipDecrypter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
