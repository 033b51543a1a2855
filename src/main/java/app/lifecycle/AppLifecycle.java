package app.lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds a weakly referenced set of objects and a shutdown flag.
 */

public abstract class AppLifecycle {

	/**
	 * Weak keys mean the set never keeps an object alive. Entries vanish once the object is
	 * otherwise unreachable.
	 */
	private static final Set trackedObjects = Collections.newSetFromMap(new WeakHashMap<Object,Boolean>());

	private static boolean shutdown = false;

	/**
	 * Sets the shutdown flag.
	 */
	public static void markShutdown() {
		shutdown = true;
	}


}
