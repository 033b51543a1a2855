/*
 * Data binding for a layout with a constraint-layout root, ten named child views and no variables.
 * The public constructor maps the view tree into an eleven-slot array. The private constructor
 * passes slots 1 to 10 to ViewBindingBase and keeps slot 0 as the root. dirtyFlags records whether
 * a rebind is pending: invalidateAll sets it, executeBindings clears it, and hasPendingBindings
 * reads it, all under the same lock.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ContentBinding extends ViewBindingBase {
    // Maps view ids to their index in the bound views array
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Starts nonzero so hasPendingBindings is true even before the constructor's invalidateAll; 1
     * means a pass is pending, 0 means bound.
     */
    private long dirtyFlags = -1;
    private final ConstraintLayout rootLayout;

    static {
        VIEW_IDS.put(2131362924, 1);
        VIEW_IDS.put(2131362136, 2);
        VIEW_IDS.put(2131363054, 3);
        VIEW_IDS.put(2131362433, 4);
        VIEW_IDS.put(2131363157, 5);
        VIEW_IDS.put(2131362675, 6);
        VIEW_IDS.put(2131362664, 7);
        VIEW_IDS.put(2131363429, 8);
        VIEW_IDS.put(2131363116, 9);
        VIEW_IDS.put(2131363171, 10);
    }

    public ContentBinding(DataBindingComponent component, View view) {
        // Eleven slots: slot 0 is the root and slots 1 to 10 follow VIEW_IDS; there are no include
        // layouts, hence the null.
        this(component, view, ViewDataBinding.mapBindings(component, view, 11, null, VIEW_IDS));
    }

    private ContentBinding(DataBindingComponent component, View view, Object[] views) {
        // Slot order differs from the base constructor's parameter order, e.g. firstView gets slot
        // 2, progressBar slot 10 and ninthView slot 8.
        super(component, view, 0, (View) views[2], (View) views[4], (View) views[7], (View) views[6], (View) views[1], (View) views[3], (View) views[9], (View) views[5], (ProgressBar) views[10], (View) views[8]);
        this.rootLayout = (ConstraintLayout) views[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The layout has nothing to bind, so a pass only clears the pending flag.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * The layout binds no observable fields, so no field change needs a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * The layout declares no variables.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }
}
