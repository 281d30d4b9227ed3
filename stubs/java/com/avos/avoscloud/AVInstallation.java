// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

// This device's installation, class "_Installation".
public class AVInstallation extends AVObject {
    static AVInstallation current;

    AVInstallation() {
        super("_Installation");
    }

    // Saved on first use, so that it has an objectId.
    public static AVInstallation getCurrentInstallation() {
        synchronized (AVOSCloud.LOCK) {
            if (current == null) {
                current = new AVInstallation();
                try {
                    current.save();
                } catch (AVException e) {
                    throw new IllegalStateException(e);
                }
            }
            return current;
        }
    }

    public static AVQuery<AVInstallation> getQuery() {
        return new AVQuery<>("_Installation");
    }
}
