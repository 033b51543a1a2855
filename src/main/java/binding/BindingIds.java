/*
 * Holds a single compile-time integer constant, dataBinding, and no other members.
 */
package binding;

public abstract class BindingIds {
  public static final int dataBinding =
                            2131362218;
}
