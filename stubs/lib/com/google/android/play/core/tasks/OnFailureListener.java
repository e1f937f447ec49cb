// Stand-in for com.google.android.play.core.tasks.OnFailureListener (Play Core), which no
// registry serves: hears the exception of a failed Task.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
