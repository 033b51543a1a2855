// Stand-in for Zendesk Chat's zendesk.chat.ChatSessionStatus (Zendesk Chat can't be had here): whether
// a chat session is running. Only the states the app tells apart.
package zendesk.chat;

public enum ChatSessionStatus {
    STARTED,
    ENDED
}
