// Stand-in for Firebase Instance ID (Google's push service, not available here): holds the push
// token of this install. The token stays null until the push service gives one; a run or test
// plays that part with setToken.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    public String getToken() {
        return token;
    }
}
