/*
 * Data binding for a layout holding only a constraint-layout root and a progress bar. The public
 * constructor maps the view tree into two slots, root first, and hands both to
 * ProgressBindingBase. dirtyFlags tracks a pending rebind as in ContentBinding, and
 * executeBindings has nothing to bind beyond clearing it.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ProgressBinding extends ProgressBindingBase {
    // Maps view ids to their index in the bound views array
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Starts nonzero so the binding counts as pending before its first pass; 1 means pending, 0
     * means bound.
     */
    private long dirtyFlags = -1;

    static {
        VIEW_IDS.put(2131363171, 1);
    }

    public ProgressBinding(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 2, null, VIEW_IDS));
    }

    private ProgressBinding(DataBindingComponent component, View view, Object[] views) {
        super(component, view, 0, (ConstraintLayout) views[0], (ProgressBar) views[1]);
        // rootLayout is the base-class field, already set by the super call just above.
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
