package com.rentavan.charts;

/**
 * Holds a value together with a flag telling whether it has been fixed.
 * A fixed value is not replaced by {@link #setIfNotFixed(Object)}.
 */
class ValueHolder<T> {

    T value;
    boolean fixed;

    /**
     * Starts unfixed, so the first setIfNotFixed call always replaces this value.
     */
    ValueHolder(T value) {
        this.value = value;
    }

    void set(T value, boolean fixed) {
        this.value = value;
        this.fixed = fixed;
    }

    void setFixed(T value) {
        this.value = value;
        fixed = true;
    }

    void setIfNotFixed(T value) {
        if (!fixed) {
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValueHolder<?>)) {
            return false;
        }
        ValueHolder<?> o = (ValueHolder<?>) obj;
        // Both the value and the fixed flag must match, so a fixed holder never equals an unfixed
        // holder of the same value.
        return (value == null ? o.value == null : value.equals(o.value)) && fixed == o.fixed;
    }

    @Override
    public int hashCode() {
        return (31 * (527 + (value == null ? 0 : value.hashCode())) + (fixed ? 1 : 0));
    }
}
