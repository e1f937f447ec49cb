// Stand-in for com.google.android.play.core.tasks.OnSuccessListener (Play Core), which no
// registry serves: hears the result of a successful Task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
