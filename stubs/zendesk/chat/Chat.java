// Stand-in for Zendesk Chat's zendesk.chat.Chat (Zendesk Chat and its servers can't be had here):
// init keeps the account key and sets up the local providers; as in the SDK, providers() is null
// until init has run.
package zendesk.chat;

import android.content.Context;

public enum Chat {
    INSTANCE;

    private String accountKey;
    private Providers providers;

    public synchronized void init(Context context, String accountKey) {
        this.accountKey = accountKey;
        if (providers == null) {
            providers = new Providers();
        }
    }

    public synchronized Providers providers() {
        return providers;
    }
}
