// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import android.content.Context;

// There is no analytics service here: crashes are not reported anywhere.
public class AVAnalytics {
    public static void enableCrashReport(Context context, boolean enable) {
    }
}
