// Stand-in for the cloud SDK and service: the app's data lives in memory in this process (see AVOSCloud).
package com.avos.avoscloud;

// The service's error codes as the code reads them: 101 object not found, 202 username taken,
// 210 wrong password, 211 unknown user, 213 no user with that phone, 214 phone taken, 603 bad SMS code.
public class AVException extends Exception {
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
