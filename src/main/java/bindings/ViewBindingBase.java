package bindings;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of one layout, all assigned once when the binding is built.
 */
public abstract class ViewBindingBase extends ViewDataBinding {
    public final View eighthView;
    public final View fifthView;
    public final View firstView;
    public final View fourthView;
    public final ProgressBar progressBar;
    public final View sixthView;
    public final View seventhView;
    public final View secondView;
    public final View ninthView;
    public final View thirdView;

    /**
     * The argument order differs from the field order: progressBar comes ninth, and the view after
     * it becomes ninthView.
     */
    protected ViewBindingBase(Object obj, View view, int i, View view2, View view3, View view4, View view5, View view6, View view7, View view8, View view9, ProgressBar progressBar, View view10) {
        super(obj, view, i);
        this.firstView = view2;
        this.secondView = view3;
        this.thirdView = view4;
        this.fourthView = view5;
        this.fifthView = view6;
        this.sixthView = view7;
        this.seventhView = view8;
        this.eighthView = view9;
        this.progressBar = progressBar;
        this.ninthView = view10;
    }
}
