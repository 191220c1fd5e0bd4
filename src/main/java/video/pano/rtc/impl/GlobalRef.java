/*
 * Keeps one process-wide application Context, stored by init, that other code such as
 * ScreenCapturer reads for system services.
 */
package video.pano.rtc.impl;

import android.annotation.SuppressLint;
import android.content.Context;

public class GlobalRef {

    public  static final String PANO_TAG = "[pano]";

    @SuppressLint("StaticFieldLeak")
    public static Context applicationContext;
    public static void init(Context context) {
       GlobalRef.applicationContext = context.getApplicationContext();
    }
}
