// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.viewmodel.ProviderSignInBase (FirebaseUI is not
// served): the application-scoped view model a provider's sign-in handler builds on.
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public abstract class ProviderSignInBase<T> extends AndroidViewModel {
    protected ProviderSignInBase(Application application) {
        super(application);
    }
}
