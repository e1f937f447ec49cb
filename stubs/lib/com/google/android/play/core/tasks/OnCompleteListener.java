// Stand-in for com.google.android.play.core.tasks.OnCompleteListener (Play Core), which no
// registry serves: hears that a Task finished, whether it succeeded or not.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
