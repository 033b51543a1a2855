package androidx.databinding;

/**
 * The component that hands instance binding adapters to generated bindings. The app's binding
 * adapters are all static, so the component has no members (the data binding compiler writes the
 * same empty interface for such an app).
 */
public interface DataBindingComponent {
}
