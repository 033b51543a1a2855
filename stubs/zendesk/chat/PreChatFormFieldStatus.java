// Stand-in for Zendesk Chat's zendesk.chat.PreChatFormFieldStatus (Zendesk Chat can't be had here): how
// a field of the pre-chat form is shown.
package zendesk.chat;

public enum PreChatFormFieldStatus {
    OPTIONAL,
    HIDDEN
}
