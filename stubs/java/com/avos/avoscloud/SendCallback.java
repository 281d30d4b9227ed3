// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

public abstract class SendCallback {
    public abstract void done(AVException e);
}
