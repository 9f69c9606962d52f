// Stand-in for the Firebase Cloud Messaging client (com.google.firebase:firebase-messaging). The
// real client needs Google's servers and Play services to issue a token; this one issues a random
// token itself, keeps it until deleteToken, and answers through real play-services-tasks Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    /**
     * Needs no initialized FirebaseApp, unlike the real getInstance, which throws
     * IllegalStateException without one.
     */
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
