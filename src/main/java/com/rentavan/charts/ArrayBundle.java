/*
 * Holds two float arrays and two int arrays behind getters. Instances are made only through the
 * builder from newBuilder, whose setters return the builder so that calls can be chained before
 * build.
 */
package com.rentavan.charts;

abstract class ArrayBundle {
    abstract float[] getFloatsFirst();

    abstract float[] getFloatsSecond();

    abstract int[] getIntsFirst();

    abstract int[] getIntsSecond();

    static ArrayBundleBuilder newBuilder() {
        return new ArrayBundleImpl.Builder();
    }

    abstract static class ArrayBundleBuilder {
        abstract ArrayBundleBuilder setFloatsFirst(float[] values);

        abstract ArrayBundleBuilder setFloatsSecond(float[] values);

        abstract ArrayBundleBuilder setIntsFirst(int[] values);

        abstract ArrayBundleBuilder setIntsSecond(int[] values);

        abstract ArrayBundle build();
    }
}
