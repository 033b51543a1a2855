// Stand-in for Zendesk Chat's zendesk.chat.Providers (Zendesk Chat can't be had here): the entry to the
// chat providers of an initialised Chat.
package zendesk.chat;

public class Providers {
    private final ChatProvider chatProvider = new ChatProvider();

    Providers() {
    }

    public ChatProvider chatProvider() {
        return chatProvider;
    }
}
