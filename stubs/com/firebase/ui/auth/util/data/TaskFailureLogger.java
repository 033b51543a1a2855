// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.util.data.TaskFailureLogger (FirebaseUI is not
// served): a task failure listener that logs the failure under a tag with a message.
package com.firebase.ui.auth.util.data;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class TaskFailureLogger implements OnFailureListener {
    private final String tag;
    private final String message;

    public TaskFailureLogger(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w(tag, message, e);
    }
}
