/*
 * Finds the fixed-date holidays that fall on a timestamp's calendar day in the default time zone.
 * Each holiday is named in Chinese when the locale's language is Chinese and in English otherwise.
 * One shared instance serves every caller, and each call walks the whole table and returns a new
 * list, which is empty when no row matches.
 */
package com.selvarix.timelinealbum.logic.photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fixed-date holidays, named in Chinese for a Chinese locale and in English otherwise.
 */
public class Holiday {

    /**
     * Month (1-12), day, Chinese name, English name.
     */
    private static final Object[][] TABLE = {
            {1, 1, "元旦", "New Year's Day"},
            {2, 14, "情人节", "Valentine's Day"},
            {3, 8, "妇女节", "Women's Day"},
            {5, 1, "劳动节", "Labour Day"},
            {6, 1, "儿童节", "Children's Day"},
            {10, 1, "国庆节", "National Day"},
            {12, 25, "圣诞节", "Christmas Day"},
    };

    private static final Holiday instance = new Holiday();

    public static Holiday getInstance() {
        return instance;
    }

    public List<HD> getHoliday(long time, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Only the language is compared, so any zh locale such as Locale.CHINA gets the Chinese
        // name whatever its country, and every other language gets the English one.
        boolean chinese = Locale.CHINESE.getLanguage().equals(locale.getLanguage());
        List<HD> holidays = new ArrayList<HD>();
        for (Object[] row : TABLE) {
            // Calendar.MONTH counts from 0, so 1 is added to compare with the table's 1-12 months.
            // For 1 Oct, MONTH is 9, which gives 10 and matches row {10, 1}.
            if ((Integer) row[0] == calendar.get(Calendar.MONTH) + 1
                    && (Integer) row[1] == calendar.get(Calendar.DAY_OF_MONTH)) {
                holidays.add(new HD((String) (chinese ? row[2] : row[3])));
            }
        }
        return holidays;
    }

    public static class HD {
        private final String name;

        public HD(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
