/*
 * Holds one fixed integer id named for the view tree lifecycle owner.
 */
package lifecycle.ids;

public abstract class LifecycleIds {

  public static final int view_tree_lifecycle_owner = 2131363442;
}
