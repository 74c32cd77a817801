package android.databinding;

/**
 * Stand-in for the data-binding runtime (com.android.databinding:library is not served): the
 * component interface the generated binding classes take. No binding adapter here needs an
 * instance, so it is empty and the bindings get null.
 */
public interface DataBindingComponent {
}
