/*
 * A Selector whose test rejects every id.
 */
package util.selector;

public class NoOpSelector implements Selector {
    @Override
    public boolean test(int id) {
        return false;
    }
}
