// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.data.model.User (FirebaseUI is not served): the
// user as an identity provider describes it, with its display name and photo.
package com.firebase.ui.auth.data.model;

import android.net.Uri;

public class User {
    private final String name;
    private final Uri photoUri;

    public User(String name, Uri photoUri) {
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }
}
