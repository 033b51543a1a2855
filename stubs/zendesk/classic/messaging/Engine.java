// Stand-in for Zendesk's zendesk.classic.messaging.Engine (the Zendesk SDKs can't be had here): what
// runs a conversation behind the messaging screen. The stand-in screen reports the visitor's messages
// and the end of the conversation through these two hooks.
package zendesk.classic.messaging;

public interface Engine {
    void onMessageSent(String text);

    void onConversationEnded();
}
