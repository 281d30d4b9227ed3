// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// There is no push service here: a push is written to the log with the installations it targets.
public class AVPush {
    private String message;
    private AVQuery<AVInstallation> query;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuery(AVQuery<AVInstallation> query) {
        this.query = query;
    }

    public void sendInBackground(SendCallback callback) {
        AVOSCloud.background(() -> {
            List<String> ids = new ArrayList<>();
            for (AVInstallation installation : query.find()) ids.add(installation.getObjectId());
            Log.i(AVOSCloud.LOG_TAG, "Push to installations " + ids + " message " + message);
            return null;
        }, (r, e) -> callback.done(e));
    }
}
