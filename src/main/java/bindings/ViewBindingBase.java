/*
 * Holds ten views of a bound layout as final public fields so callers reach them without lookups;
 * each is assigned once in the constructor, after ViewDataBinding's own setup.
 */
package bindings;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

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
     * Parameters run from firstView to eighthView, then progressBar, then ninthView;
     * ContentBinding depends on this order when passing its slots.
     */
    protected ViewBindingBase(Object bindingComponent, View root, int localFieldCount, View firstView, View secondView, View thirdView, View fourthView, View fifthView, View sixthView, View seventhView, View eighthView, ProgressBar progressBar, View ninthView) {
        super(bindingComponent, root, localFieldCount);
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
        this.fifthView = fifthView;
        this.sixthView = sixthView;
        this.seventhView = seventhView;
        this.eighthView = eighthView;
        this.progressBar = progressBar;
        this.ninthView = ninthView;
    }
}
