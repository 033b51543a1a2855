// Stand-in for Zendesk Chat's zendesk.chat.ChatEngine (Zendesk Chat and its servers can't be had here):
// the chat behind the messaging screen. Nothing goes to a server: the visitor's first message starts
// the session and ending the conversation ends it, seen by the ChatProvider's observers.
package zendesk.chat;

import zendesk.classic.messaging.Engine;

public class ChatEngine implements Engine {

    private ChatEngine() {
    }

    public static Engine engine() {
        return new ChatEngine();
    }

    @Override
    public void onMessageSent(String text) {
        setStatus(ChatSessionStatus.STARTED);
    }

    @Override
    public void onConversationEnded() {
        setStatus(ChatSessionStatus.ENDED);
    }

    private static void setStatus(ChatSessionStatus status) {
        // As with the SDK, chat does nothing until Chat.INSTANCE.init has run.
        Providers providers = Chat.INSTANCE.providers();
        if (providers != null) {
            providers.chatProvider().setChatSessionStatus(status);
        }
    }
}
