package bindings;

import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Binding with a root ConstraintLayout and one ProgressBar, both assigned once.
 */
public abstract class ProgressBindingBase extends ViewDataBinding {
    public final ConstraintLayout rootLayout;
    public final ProgressBar progressBar;

    protected ProgressBindingBase(Object obj, View view, int i, ConstraintLayout constraintLayout, ProgressBar progressBar) {
        super(obj, view, i);
        this.rootLayout = constraintLayout;
        this.progressBar = progressBar;
    }
}
