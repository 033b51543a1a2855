/*
 * Base for dispatchers that send one gesture event to a set of handlers: dispatchAll passes each
 * handler to dispatchTo, which casts it to the subclass's handler type and calls dispatch.
 * Equality and hashing use only the runtime class and getKey, so two instances of one subclass
 * with equal keys count as one element in a hash set.
 */
package com.rentavan.charts;

import java.util.Set;

abstract class GestureDispatcher<THandler extends GestureDispatcher.GestureHandler> {

    static class HandlerKey {}

    interface GestureHandler {}

    void dispatchAll(Set<? extends GestureHandler> handlers) {
        for (GestureHandler handler : handlers) {
            dispatchTo(handler);
        }
    }

    abstract HandlerKey getKey();

    abstract void dispatch(THandler listener);

    void dispatchTo(GestureHandler listener) {
        THandler handler = castHandler(listener);
        if (handler != null) {
            dispatch(handler);
        }
    }

    @SuppressWarnings("unchecked")
    THandler castHandler(GestureHandler listener) {
        // Erasure makes this cast unchecked, so a handler of the wrong type raises
        // ClassCastException when the subclass's dispatch receives it, not here; the null check in
        // dispatchTo only skips null handlers.
        return (THandler) listener;
    }

    @Override
    public boolean equals(Object object) {
        // Check for null
        if (object == null) {
            return false;
        }
        // Check for reference equality.
        if (object == this) {
            return true;
        }
        // Check for type equality.
        if (object.getClass() != getClass()) {
            return false;
        }

        // Compare keys
        GestureDispatcher<?> other = (GestureDispatcher<?>) object;
        return other.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
