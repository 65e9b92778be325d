/*
 * Reads EXIF tags of one image file on demand. The ExifInterface is built on first use, and each
 * reading getter keeps its string after the first non-null read, so a file is parsed at most once
 * while reading succeeds. If the file cannot be opened, the reading getters return null and retry
 * on the next call.
 */
package com.selvarix.timelinealbum.logic.photo;

import android.media.ExifInterface;

import java.io.IOException;

public class EXIF {

    private ExifInterface exif;
    private String photoPath;
    private String manufacturer;
    private String camera;
    private String dimensions;
    private String taken;
    private String location;
    private String software;
    private String flash;
    private String exposure;
    private String aperture;
    private String exposureTime;
    private String focalLength;
    private String isoSpeed;
    private String meteringMode;
    private String whiteBalance;

    public EXIF(String photoPath) {
        this.photoPath = photoPath;
    }

    /**
     * Null while the file cannot be read; the getters then give null.
     */
    private ExifInterface getExif() {
        if (exif == null) {
            synchronized (this) {
                // Checked again inside the lock so two threads do not both parse; a failed read
                // leaves exif null, so the next call tries the file again.
                if (exif == null) {
                    try {
                        exif = new ExifInterface(photoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return exif;
    }

    protected String getManufacturer() {
        // A missing tag gives null, which is not kept, so the lookup repeats on every call.
        if (manufacturer == null && getExif() != null) {
            manufacturer = getExif().getAttribute(ExifInterface.TAG_MAKE);
        }
        return manufacturer;
    }

    protected String getCamera() {
        return camera;
    }

    public String getDimensions() {
        if (dimensions == null && getExif() != null) {
            // A missing width or height becomes 0, so the result is never null once read and is
            // kept: 4000 and 3000 give "4000x3000", no tags give "0x0".
            int width = getExif().getAttributeInt(
                    ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = getExif().getAttributeInt(
                    ExifInterface.TAG_IMAGE_LENGTH, 0);
            dimensions = width + "x" + height;
        }
        return dimensions;
    }

    public String getTaken() {
        if (taken == null && getExif() != null) {
            taken = getExif().getAttribute(ExifInterface.TAG_DATETIME);
        }
        return taken;
    }

    public String getLocation() {
        if (location == null && getExif() != null) {
            // The raw tag strings are joined unconverted, and String.format prints a null
            // reference tag as "null".
            String latitude = getExif().getAttribute(
                    ExifInterface.TAG_GPS_LATITUDE);
            String latitudeRef = getExif().getAttribute(
                    ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitude = getExif().getAttribute(
                    ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRef = getExif().getAttribute(
                    ExifInterface.TAG_GPS_LONGITUDE_REF);
            // Without GPS tags the location stays null.
            if (latitude != null && longitude != null)
                location = String.format("%s %s, %s %s", latitude, latitudeRef,
                        longitude, longitudeRef);
        }
        return location;
    }

    protected String getSoftware() {
        return software;
    }

    public String getFlash() {
        if (flash == null && getExif() != null) {
            flash = getExif().getAttribute(ExifInterface.TAG_FLASH);
        }
        return flash;
    }

    public String getExposure() {
        if (exposure == null && getExif() != null) {
            // Reads the same TAG_EXPOSURE_TIME as getExposureTime, each into its own cached field.
            exposure = getExif().getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        }
        return exposure;
    }

    public String getAperture() {
        if (aperture == null && getExif() != null) {
            // Returns the tag's raw string, with no numeric parsing.
            aperture = getExif().getAttribute(ExifInterface.TAG_APERTURE);
        }
        return aperture;
    }

    public String getFocalLength() {
        if (focalLength == null && getExif() != null) {
            focalLength = getExif().getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        }
        return focalLength;
    }

    public String getIsoSpeed() {
        if (isoSpeed == null && getExif() != null) {
            // A missing ISO tag stays null and is looked up again on each call.
            isoSpeed = getExif().getAttribute(ExifInterface.TAG_ISO);
        }
        return isoSpeed;
    }

    protected String getMeteringMode() {
        return meteringMode;
    }

    public String getExposureTime() {
        if (exposureTime == null && getExif() != null) {
            exposureTime = getExif().getAttribute(
                    ExifInterface.TAG_EXPOSURE_TIME);
        }
        return exposureTime;
    }

    public String getWhiteBalance() {
        if (whiteBalance == null && getExif() != null) {
            whiteBalance = getExif().getAttribute(ExifInterface.TAG_WHITE_BALANCE);
        }
        return whiteBalance;
    }

}
