// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

// Users are class "_User"; the password is kept in the stored record only and no query returns it.
public class AVUser extends AVObject {
    /**
     * The logged-in user is held only in this field for the life of the process, whereas the real
     * SDK keeps the current user on the device, so it is still logged in after the app restarts.
     */
    static AVUser current;
    private String password;

    public AVUser() {
        super("_User");
    }

    public static AVUser getCurrentUser() {
        return current;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>("_User");
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        AVOSCloud.background(() -> {
            Map<String, Object> record = find("username", username);
            if (record == null) throw new AVException(211, "Could not find user.");
            if (!Objects.equals(record.get("password"), password)) throw new AVException(210, "The username and password mismatch.");
            AVUser user = new AVUser();
            user.load(record, Collections.<String>emptyList());
            return current = user;
        }, callback::done);
    }

    public static void logOut() {
        current = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public boolean isAuthenticated() {
        return this == current;
    }

    // Saving a new user signs it up and logs it in.
    @Override
    public void save() throws AVException {
        synchronized (AVOSCloud.LOCK) {
            boolean signUp = getObjectId() == null;
            if (signUp && find("username", getUsername()) != null) throw new AVException(202, "Username has already been taken.");
            if (signUp && find("mobilePhoneNumber", getString("mobilePhoneNumber")) != null)
                throw new AVException(214, "Mobile phone number has already been taken.");
            super.save();
            if (password != null) AVOSCloud.record("_User", getObjectId()).put("password", password);
            password = null;
            if (signUp) current = this;
        }
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, UpdatePasswordCallback callback) {
        AVOSCloud.background(() -> {
            Map<String, Object> record = AVOSCloud.record("_User", getObjectId());
            if (!Objects.equals(record.get("password"), oldPassword)) throw new AVException(210, "The username and password mismatch.");
            return record.put("password", newPassword);
        }, (r, e) -> callback.done(e));
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVOSCloud.background(() -> {
            if (find("mobilePhoneNumber", phone) == null) throw new AVException(213, "Invalid phone number.");
            return AVOSCloud.RESET_CODES.put(phone, AVOSCloud.sms(phone, "resetPassword", Collections.<String, Object>emptyMap()));
        }, (r, e) -> callback.done(e));
    }

    // Takes the code of the last reset SMS sent to a user's phone.
    public static void resetPasswordBySmsCodeInBackground(String code, String newPassword, UpdatePasswordCallback callback) {
        AVOSCloud.background(() -> {
            for (Map.Entry<String, String> sent : AVOSCloud.RESET_CODES.entrySet()) {
                Map<String, Object> record = find("mobilePhoneNumber", sent.getKey());
                if (sent.getValue().equals(code) && record != null) return record.put("password", newPassword);
            }
            throw new AVException(603, "Invalid SMS code.");
        }, (r, e) -> callback.done(e));
    }

    // The stored user whose key holds value; callers hold the lock.
    private static Map<String, Object> find(String key, Object value) {
        for (Map<String, Object> record : AVOSCloud.table("_User").values()) {
            if (value != null && value.equals(record.get(key))) return record;
        }
        return null;
    }
}
