/*
 * Holds one fixed integer id named for the view tree view model store owner.
 */
package viewmodel.ids;

public abstract class ViewModelIds {

  public static final int view_tree_view_model_store_owner = 2131363445;
}
