/*
 * Stand-in for Firebase's app registry (firebase-common). Google Play services and Google's push
 * server do not run here; an app counts as configured when its google_app_id resource is set, as
 * the real SDK starts from that value.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        boolean configured = id != 0 && !context.getString(id).isEmpty();
        return configured ? Collections.singletonList(new FirebaseApp()) : Collections.emptyList();
    }
}
