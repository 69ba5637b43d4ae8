/*
 * Computes a record's hash from its component values and class, and builds its text form by
 * pairing semicolon-separated component names with values by position.
 */
package com.welreren.iptv;

import java.util.Arrays;

public final /* synthetic */ class Playlists$Channel$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int recordHash(Class clazz, Object[] objArr) {
        return (Arrays.hashCode(objArr) * 31) + clazz.hashCode();
    }

    public static /* synthetic */ String recordToString(Object[] objArr, Class clazz, String str) {
        int i = 0;
        // An empty name string gives no pairs, so the result is just the simple class name with
        // empty brackets, such as "Channel[]"; values must be at least as many as names.
        String[] split = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(clazz.getSimpleName());
        sb.append("[");
        while (i < split.length) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
