package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services task listener, called with the finished task.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
