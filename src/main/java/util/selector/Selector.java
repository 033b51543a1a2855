/*
 * Declares a single predicate that accepts or rejects an int id.
 */
package util.selector;

public interface Selector {
  boolean test(int id);
}
