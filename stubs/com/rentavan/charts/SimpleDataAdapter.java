// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the plain list adapter.
package com.rentavan.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
    public SimpleDataAdapter() {
    }
}
