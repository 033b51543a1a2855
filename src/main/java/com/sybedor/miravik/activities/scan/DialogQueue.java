package com.sybedor.miravik.activities.scan;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.sybedor.miravik.utils.LvmLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds dialogs until they can be shown with a FragmentManager. Dialogs stay queued
 * if any of them could not be shown.
 */
public abstract class DialogQueue {

    // Dialogs waiting to be shown, mapped to their tags
    private static HashMap pending = new HashMap();

    /**
     * Entries are keyed by dialog instance. Enqueuing the same dialog again replaces its tag
     * rather than queuing it twice.
     */
    public static void enqueue(DialogFragment dialog, String tag) {
        pending.put(dialog, tag);
    }

    /**
     * HashMap order is unspecified, so dialogs can show in any order. If any show throws, the
     * whole queue is kept, and the next call skips those whose tag is already present.
     */
    public static void showPending(FragmentManager fm) {
        if (pending != null && pending.size() > 0) {
            boolean allShown = true;
            Set set = pending.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry me = (Map.Entry)iterator.next();
                DialogFragment dialogFragment = (DialogFragment)me.getKey();
                String tag = (String)me.getValue();
                try {
                    if (tag == null) {
                        // All untagged dialogs share this one tag.
                        tag = "UNKNOWN";
                    }
                    // Only show dialogs that are not already shown
                    if (fm.findFragmentByTag(tag) == null) {
                        dialogFragment.show(fm, tag);
                    }
                } catch (IllegalStateException ise) {
                    LvmLogger.logError("Unable to display Dialog with tag: " + tag + " " + ise.getMessage());
                    allShown = false;
                }
            }
            if (allShown) {
                pending.clear();
            }
        }
    }

}
