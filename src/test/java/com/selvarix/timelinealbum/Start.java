package com.selvarix.timelinealbum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would: the photos and videos of the folder named by -Dphotos go into
 * the media store, the launcher starts, and the month rows of the timeline are printed.
 * Run: mvn test -Dtest=Start -Dphotos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Phone.boot();
        String folder = System.getProperty("photos");
        File[] files = folder == null ? new File[0] : new File(folder).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.matches(".*\\.(jpe?g|png|gif|webp)")) Phone.file(file, false);
            if (name.matches(".*\\.(mp4|3gp|mkv|webm)")) Phone.file(file, true);
        }
        Activity timeline = Phone.currentTab(Phone.launch());
        ListView list = (ListView) timeline.findViewById(R.id.listView1);
        System.out.println("Timeline: " + list.getCount() + " months");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(texts(list.getAdapter().getView(i, null, list)));
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        if (!(view instanceof ViewGroup) || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
