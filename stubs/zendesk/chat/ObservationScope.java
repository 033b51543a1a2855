// Stand-in for Zendesk Chat's zendesk.chat.ObservationScope (Zendesk Chat can't be had here): the
// token an observer is registered under; cancelling it ends every observation made under it.
package zendesk.chat;

import java.util.ArrayList;
import java.util.List;

public class ObservationScope {
    private final List<Runnable> cancellers = new ArrayList<>();
    private boolean cancelled;

    synchronized void add(Runnable canceller) {
        if (cancelled) {
            canceller.run();
        } else {
            cancellers.add(canceller);
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        for (Runnable canceller : cancellers) {
            canceller.run();
        }
        cancellers.clear();
    }
}
