/*
 * Stand-in for Google Play services' Task: one that has already completed successfully, handed to
 * each complete-listener at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    public static <T> Task<T> completed() {
        return new Task<>();
    }

    public boolean isSuccessful() { return true; }
    public Exception getException() { return null; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
