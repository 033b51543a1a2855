/*
 * Finds a point by index with a binary search, reusing one key object whose index is set on each
 * call. The array must be sorted by ascending index for the result to be meaningful, and null is
 * returned when no point has that index.
 */
package com.rentavan.charts;

import java.util.Arrays;
import java.util.Comparator;

class PointSearcher {
    private final InternalDataPoint searchKey = new InternalDataPoint();
    private final Comparator<InternalDataPoint> comparator = new PointIndexComparator();

    InternalDataPoint findPoint(int index, InternalDataPoint[] points) {
        searchKey.index = index;
        int found = Arrays.binarySearch(points, searchKey, comparator);
        if (found >= 0) {
            return points[found];
        }
        return null;
    }

    private static class PointIndexComparator implements Comparator {
        public int compareByX(InternalDataPoint p, InternalDataPoint q) {
            // Subtracts indices, e.g. 3 and 7 give -4, so ordering is by ascending index.
            return p.index - q.index;
        }

        @Override
        public int compare(Object o, Object p) {
            return compareByX((InternalDataPoint) o, (InternalDataPoint) p);
        }
    }
}
