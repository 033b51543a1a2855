/*
 * Three named Symbol objects, NULL, UNINITIALIZED and DONE, each a distinct marker object.
 */
package coroutine.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class FlowSymbols {
  public static final Symbol nullSymbol = new Symbol("NULL");

  public static final Symbol uninitializedSymbol = new Symbol("UNINITIALIZED");

  public static final Symbol doneSymbol = new Symbol("DONE");

}
