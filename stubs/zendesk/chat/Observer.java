// Stand-in for Zendesk Chat's zendesk.chat.Observer (Zendesk Chat can't be had here): receives each
// new value of an observed chat property.
package zendesk.chat;

public interface Observer<T> {
    void update(T value);
}
