/*
 * Launches the system image-capture activity with a fixed request code, so the caller's
 * onActivityResult can tell the returned photo apart from other results.
 */
package com.selvarix.timelinealbum.logic;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class Camera {

    public static final int CAMERA_PIC_REQUEST = 1337;

    public static void start(Activity activity) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
    }

}
