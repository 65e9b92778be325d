/*
 * Groups photos for a timeline. A dir that receives photos also files each one into a per-day
 * child dir keyed by year, month and day joined with underscores, creating the child on first use.
 * Date, year, month, path and weekday are read from the first photo in the list. Photo lists are
 * sorted lazily and the last direction is remembered so repeated reads skip sorting, while adding
 * a photo clears that memory. Holiday lookups and their joined name string are computed once and
 * then cached.
 */
package com.selvarix.timelinealbum.logic.photo;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Dir {
    private String name;
    private List<Photo> photos = new ArrayList<Photo>();
    private List<Dir> dayDirs = new ArrayList<Dir>();
    /**
     * Maps each day key to its child in dayDirs, so one day never gets two children.
     */
    private Map<String, Dir> dayDirMap = new HashMap<String, Dir>();
    private boolean isDayDir;
    private boolean isFolderDir;
    private Photo cover;
    /**
     * Null means unsorted; TRUE or FALSE is the direction of the last sort done by getPhotos.
     */
    private Boolean lastSortDesc;

    private List<Holiday.HD> holiday;
    private String holidayStr;

    public void setCover(Photo cover) {
        this.cover = cover;
    }

    private boolean isSecureDir;

    public void setSecureDir(boolean isSecureDir) {
        this.isSecureDir = isSecureDir;
    }

    public boolean isSecureDir() {
        return this.isSecureDir;
    }

    public void setFolderDir(boolean isFolderDir) {
        this.isFolderDir = isFolderDir;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Sorts children newest day first on every call and returns the live list. A comparison that
     * throws, such as an empty child whose getCalendar is null, counts as equal.
     */
    public List<Dir> getDayDirs() {
        Collections.sort(dayDirs, new Comparator<Dir>() {

            @Override
            public int compare(Dir lhs, Dir rhs) {
                int result = 0;
                try {
                    if (lhs.getCalendar().getTimeInMillis() > rhs.getCalendar()
                            .getTimeInMillis()) {
                        result = -1;
                    } else if (lhs.getCalendar().getTimeInMillis() < rhs
                            .getCalendar().getTimeInMillis()) {
                        result = 1;
                    }
                } catch (Exception e) {
                }
                return result;
            }
        });
        return dayDirs;
    }

    public void addPhoto(Photo p) {
        p.addParentDir(this);
        photos.add(p);
        // A new photo breaks the remembered order, so the next getPhotos sorts again.
        lastSortDesc = null;
        // Only non-day dirs and folder dirs fan photos out, so the recursive addPhoto on a day
        // child stops there.
        if (!isDayDir || isFolderDir) {// 不是日期文件目录
            String name = p.getYear() + "_" + p.getMonth() + "_" + p.getDay();
            Dir dayDir = dayDirMap.get(name);
            if (dayDir == null) {
                dayDir = new Dir();
                dayDir.setName(name);
                dayDirs.add(dayDir);
                dayDirMap.put(name, dayDir);
            }
            // Set before the recursive call, otherwise the child would fan out into day children
            // of its own without end.
            dayDir.isDayDir = true;
            dayDir.addPhoto(p);
        }
    }

    public Photo getCover() {
        if (photos == null || photos.size() == 0) {
            return null;
        }
        // The first entry of a descending sort is the photo with the largest timestamp; the list
        // is left sorted that way.
        return getPhotos(true).get(0);
    }

    public int getPhotosSize() {
        return photos == null ? 0 : photos.size();
    }

    public List<Photo> getPhotos(final boolean desc) {
        // Boolean.valueOf(desc).equals(null) is false, so an unsorted list always gets sorted.
        if (Boolean.valueOf(desc).equals(lastSortDesc)) {
            return photos;
        }
        Collections.sort(photos, new Comparator<Photo>() {

            @Override
            public int compare(Photo lhs, Photo rhs) {
                // The long difference is reduced to -1, 0 or 1 instead of cast to int. Example:
                // timestamps 500 and 200 with desc give 300, negated to -300, so -1 and 500 sorts
                // first.
                long i = lhs.getTimestamp() - rhs.getTimestamp();
                if (desc) {
                    i = -i;
                }
                return i > 0 ? 1 : (i < 0 ? -1 : 0);
            }
        });
        lastSortDesc = desc;
        return photos;
    }

    /**
     * Returns null for an empty dir.
     */
    public Calendar getCalendar() {
        if (photos.size() == 0)
            return null;
        Photo photo = photos.get(0);
        Calendar cal1 = photo.getCalendar();
        Calendar cal2 = Calendar.getInstance();
        // Midnight of that day, so that two dirs of one day compare equal.
        cal2.clear();
        cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH),
                cal1.get(Calendar.DATE));
        return cal2;
    }

    public String getYear() {
        if (photos.size() == 0)
            return "";
        Photo photo = photos.get(0);
        return photo.getYear();
    }

    public String getPath() {
        if (photos.size() == 0)
            return "";
        Photo photo = photos.get(0);
        return new File(photo.getPath()).getParent();
    }

    public String getMonthLocale() {
        if (photos.size() == 0)
            return "";
        Photo photo = photos.get(0);
        return photo.getMonthLocale();
    }

    public String getMonth() {
        if (photos.size() == 0)
            return "";
        Photo photo = photos.get(0);
        return photo.getMonth();
    }

    public String getDay() {
        if (photos.size() == 0)
            return "";
        Photo photo = photos.get(0);
        return photo.getDay();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getWeekDay() {
        Calendar cal = getCalendar();
        // Below Gingerbread the fallback is the DAY_OF_WEEK number minus one, so Sunday gives "0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                    Locale.getDefault());
        }
        return (cal.get(Calendar.DAY_OF_WEEK) - 1) + "";
    }

    public List<Holiday.HD> getHoliday() {
        // Looked up once for this day's midnight in the default locale, then reused.
        if (holiday == null) {
            holiday = Holiday
                    .getInstance()
                    .getHoliday(getCalendar().getTimeInMillis(),
                            Locale.getDefault());
        }
        return holiday;
    }

    public String getHolidayString() {
        if (holidayStr == null) {
            List<Holiday.HD> l = getHoliday();
            String ho = "";
            // Appends each non-empty name followed by ", ".
            for (int i = 0; i < l.size(); i++) {
                Holiday.HD h = l.get(i);
                if (!"".equals(h.getName())) {
                    ho += h.getName();
                    ho += ", ";
                }
            }
            // With no names ho is empty, lastIndexOf gives -1 against -2 and nothing is cut; names
            // "A" and "B" build "A, B, ", trimmed to "A, B".
            if (ho.lastIndexOf(", ") == ho.length() - 2) {
                if (ho.length() > 1) {
                    ho = ho.substring(0, ho.length() - 2);
                } else {
                    ho = "";
                }
            }
            holidayStr = ho;
        }
        return holidayStr;
    }

    /**
     * Compares days at midnight and negates the difference for desc; each dir needs at least one
     * photo, since getCalendar gives null otherwise.
     */
    public static void sortDirs(List<Dir> dirs, final boolean desc) {
        Collections.sort(dirs, new Comparator<Dir>() {

            @Override
            public int compare(Dir lhs, Dir rhs) {
                long i = lhs.getCalendar().getTimeInMillis()
                        - rhs.getCalendar().getTimeInMillis();
                if (!desc) {
                    return i > 0 ? 1 : (i < 0 ? -1 : 0);
                } else {
                    return -i > 0 ? 1 : (-i < 0 ? -1 : 0);
                }
            }
        });
    }

    @Override
    public String toString() {
        return  "Dir [name=" + name + ", photos="
                + photos + ", dayDirs=" + dayDirs + "]";
    }

    /**
     * Removes from this list only, not from day children; lastSortDesc stays valid because removal
     * keeps the order.
     */
    protected void deletePhoto(Photo photo) {
        photos.remove(photo);
    }

}
