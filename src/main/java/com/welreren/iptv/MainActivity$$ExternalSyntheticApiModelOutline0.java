/*
 * Static helpers that only construct platform objects: a Notification.Builder for a channel id, a
 * NotificationChannel, an ICU SimpleDateFormat with a given locale, and an ICU ULocale from a
 * string. Each passes its arguments straight to the matching constructor.
 */
package com.welreren.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Empty body, so calling it has no effect.
     */
    public static /* synthetic */ void ping() {
    }

    public static /* synthetic */ Notification.Builder notificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel notificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ SimpleDateFormat simpleDateFormat(String str, ULocale uLocale) {
        return new SimpleDateFormat(str, uLocale);
    }

    public static /* synthetic */ ULocale uLocale(String str) {
        return new ULocale(str);
    }
}
