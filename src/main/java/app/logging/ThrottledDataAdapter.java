/*
 * Chart data adapter that counts successful adds and fires the update handler whenever
 * pendingPoints reaches one, so each successful add redraws immediately and resets the count.
 */
package app.logging;

import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;

public class ThrottledDataAdapter extends DataAdapter {

    private int pendingPoints;

    public ThrottledDataAdapter() {
        pendingPoints = 0;
    }

    @Override
    public boolean add(Data o) {
        boolean result = super.add(o);

        if (result) pendingPoints++;

        if (pendingPoints >= 1) {
            fireUpdateHandler();
            pendingPoints = 0;
        }

        return result;
    }
}
