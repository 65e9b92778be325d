package com.selvarix.timelinealbum;

import static org.junit.Assert.assertNotNull;

import com.selvarix.timelinealbum.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsOpens() {
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(android.R.id.content));
    }
}
