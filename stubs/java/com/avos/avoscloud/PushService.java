// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

// There is no push service here, so no notification is shown and nothing opens the activity.
public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
