// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the ordered list of data behind a series. Bulk changes and removals tell the series' chart to
// rescale and redraw; a single add does so once fireUpdateHandler() is called (subclasses throttle).
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataAdapter<Tx, Ty> {
    private final List<Data<Tx, Ty>> data = new ArrayList<>();
    private final List<Series<?>> owners = new ArrayList<>();

    public boolean add(Data<Tx, Ty> point) {
        return data.add(point);
    }

    public boolean addAll(Collection<? extends Data<Tx, Ty>> points) {
        boolean changed = data.addAll(points);
        if (changed) {
            fireUpdateHandler();
        }
        return changed;
    }

    public Data<Tx, Ty> get(int index) {
        return data.get(index);
    }

    public Data<Tx, Ty> remove(int index) {
        Data<Tx, Ty> removed = data.remove(index);
        fireUpdateHandler();
        return removed;
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public List<Data<Tx, Ty>> getDataPointsForDisplay() {
        return Collections.unmodifiableList(data);
    }

    /** Tells every series showing this adapter that its data changed. */
    protected void fireUpdateHandler() {
        for (Series<?> series : new ArrayList<>(owners)) {
            series.onDataChanged();
        }
    }

    void attach(Series<?> series) {
        if (!owners.contains(series)) {
            owners.add(series);
        }
    }

    void detach(Series<?> series) {
        owners.remove(series);
    }
}
