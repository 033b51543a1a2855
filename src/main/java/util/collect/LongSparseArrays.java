/*
 * Adapts a LongSparseArray to Kotlin's LongIterator over its keys.
 */
package util.collect;

import android.util.LongSparseArray;

import kotlin.collections.LongIterator;

public abstract class LongSparseArrays {
    public static final LongIterator keyIterator(final LongSparseArray $this$keyIterator) {
        return new LongIterator() {
            private int index = 0;

            // Size is re-read on every call, so the end follows the array's current size. Keys
            // come out in index order, for example 3 then 9.
            @Override
            public boolean hasNext() {
                return index < $this$keyIterator.size();
            }

            @Override
            public long nextLong() {
                return $this$keyIterator.keyAt(index++);
            }
        };
    }
}
