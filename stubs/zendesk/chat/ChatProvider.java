// Stand-in for Zendesk Chat's zendesk.chat.ChatProvider (Zendesk Chat and its servers can't be had
// here): holds the local chat state and tells the registered observers each time it changes. The
// state is driven by ChatEngine from the stand-in messaging screen, not by a server.
package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

public class ChatProvider {
    private final List<Observer<ChatState>> observers = new ArrayList<>();
    private ChatState chatState = new ChatState(ChatSessionStatus.ENDED);

    ChatProvider() {
    }

    public synchronized void observeChatState(ObservationScope observationScope, Observer<ChatState> observer) {
        observers.add(observer);
        observationScope.add(() -> {
            synchronized (this) {
                observers.remove(observer);
            }
        });
    }

    /** Moves the session to {@code status} and tells every observer; no call if it is already there. */
    void setChatSessionStatus(ChatSessionStatus status) {
        List<Observer<ChatState>> toTell;
        ChatState state;
        synchronized (this) {
            if (chatState.getChatSessionStatus() == status) {
                return;
            }
            chatState = new ChatState(status);
            state = chatState;
            toTell = new ArrayList<>(observers);
        }
        for (Observer<ChatState> observer : toTell) {
            observer.update(state);
        }
    }
}
