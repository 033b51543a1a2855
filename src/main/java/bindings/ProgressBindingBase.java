/*
 * Holds the progress layout's root constraint layout and progress bar as final public fields, each
 * assigned once after ViewDataBinding's constructor runs; ProgressBinding supplies both from its
 * mapped view array.
 */
package bindings;

import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ProgressBindingBase extends ViewDataBinding {
    public final ConstraintLayout rootLayout;
    public final ProgressBar progressBar;

    protected ProgressBindingBase(Object bindingComponent, View root, int localFieldCount, ConstraintLayout constraintLayout, ProgressBar progressBar) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = constraintLayout;
        this.progressBar = progressBar;
    }
}
