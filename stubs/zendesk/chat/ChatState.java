// Stand-in for Zendesk Chat's zendesk.chat.ChatState (Zendesk Chat can't be had here): a snapshot of
// the chat, here only its session status.
package zendesk.chat;

public class ChatState {
    private final ChatSessionStatus chatSessionStatus;

    ChatState(ChatSessionStatus chatSessionStatus) {
        this.chatSessionStatus = chatSessionStatus;
    }

    public ChatSessionStatus getChatSessionStatus() {
        return chatSessionStatus;
    }
}
