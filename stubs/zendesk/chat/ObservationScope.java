// Stand-in for Zendesk Chat's zendesk.chat.ObservationScope (Zendesk Chat can't be had here): the
// token an observer is registered under.
package zendesk.chat;

public class ObservationScope {
}
