/*
 * Abstract FirebaseUI provider sign-in view model that passes the application to its base and
 * keeps a provider id fixed at construction.
 */
package auth.profile;

import android.app.Application;

public abstract class BaseProviderViewModel extends com.firebase.ui.auth.viewmodel.ProviderSignInBase {
    private final String providerId;

    protected BaseProviderViewModel(Application application, String providerId) {
        super(application);
        this.providerId = providerId;
    }
}
