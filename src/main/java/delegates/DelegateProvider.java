/*
 * Contract for an object that hands out a Delegate when asked for one.
 */
package delegates;

import delegation.Delegate;

public interface DelegateProvider {
    public Delegate getDelegate();
}
