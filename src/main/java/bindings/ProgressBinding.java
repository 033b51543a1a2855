package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.f_2;
import androidx.databinding.h_2;

public class ProgressBinding extends ProgressBindingBase {
    // Maps view ids to their index in the bound views array
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Starts nonzero, so a new binding reports pending work until it is first cleared.
     */
    private long dirtyFlags = -1;

    static {
        VIEW_IDS.put(2131363171, 1);
    }

    public ProgressBinding(f_2 component, View view) {
        // Two slots: the root layout at index 0 and the progress bar at index 1.
        this(component, view, h_2.t(component, view, 2, null, VIEW_IDS));
    }

    private ProgressBinding(f_2 component, View view, Object[] views) {
        // Slot 1 must be a ProgressBar and slot 0 a ConstraintLayout, or the casts fail.
        super(component, view, 0, (ConstraintLayout) views[0], (ProgressBar) views[1]);
        this.rootLayout.setTag(null);
        x(view);
        markDirty();
    }

    /**
     * The flag is set under the lock, and w is called after the lock is released.
     */
    public void markDirty() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        w();
    }

    @Override
    protected void g() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    /**
     * True while dirtyFlags is nonzero.
     */
    @Override
    public boolean l() {
        synchronized (this) {
            if (this.dirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }
}
