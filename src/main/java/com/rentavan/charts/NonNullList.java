/*
 * An ArrayList that throws NullPointerException when a null element is passed through the
 * overridden add, addAll and set methods or through copyOf.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that disallows nulls
 *
 *
 */
class NonNullList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 8109538979144194735L;

    private NonNullList(Collection<? extends E> collection) {
        super(collection);
        // The collection is copied first and checked afterwards, so a null in the source throws
        // from the constructor and the list is never returned.
        rejectNull(contains(null));
    }

    NonNullList() {
    }

    @Override
    public boolean add(E object) {
        rejectNull(object == null);
        return super.add(object);
    }

    @Override
    public void add(int location, E object) {
        rejectNull(object == null);
        super.add(location, object);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // The whole incoming collection is checked before anything is added, so a rejected call
        // leaves this list unchanged.
        rejectNull(collection.contains(null));
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        rejectNull(collection.contains(null));
        return super.addAll(location, collection);
    }

    @Override
    public E set(int location, E object) {
        rejectNull(object == null);
        return super.set(location, object);
    }

    /**
     * Callers compute the condition, and true means a null was found.
     */
    private void rejectNull(boolean condition) {
        if (condition) {
            throw new NullPointerException("Cannot add null elements.");
        }
    }

    /**
     * This is the only way to build the list from an existing collection, because that constructor
     * is private.
     */
    static <E> NonNullList<E> copyOf(Collection<? extends E> collection) {
        return new NonNullList<E>(collection);
    }

}
