/*
 * Wraps a Runnable so that it runs once on a Handler after a delay. Posting again before it runs
 * resets the delay, and posting after it has run does nothing.
 */
package events;

import android.os.Handler;

public class DelayedTask {

    private final int delayMillis;
    private final Handler handler;
    private final Runnable task;
    private boolean enabled = true;
    private boolean done = false;

    public DelayedTask(Handler handler, final Runnable r, int delayMillis) {
        this.handler = handler;
        this.task = new Runnable() {
            @Override
            public void run() {
                r.run();
                // done is set only after r finishes, so if r throws the task stays postable.
                done = true;
            }
        };
        this.delayMillis = delayMillis;
    }

    public boolean post() {
        if (enabled && !done) {
            // Removing the pending copy first means repeated posts keep only one scheduled run,
            // timed from the latest post.
            handler.removeCallbacks(task);
            handler.postDelayed(task, delayMillis);
            return true;
        }
        return false;
    }

    /**
     * Holds one Handler so that tasks can be created without passing it each time.
     */
    public static class Factory {

        private final Handler handler;

        public Factory(Handler handler) {
            this.handler = handler;
        }

        public DelayedTask create(Runnable r, int delayMillis) {
            return new DelayedTask(handler, r, delayMillis);
        }
    }

}
