/*
 * An empty abstract base class with only a public no-argument constructor and no state.
 */
package com.sybedor.miravik.activities.more;

public abstract class MoreActivityBase{

    public MoreActivityBase() {}
}
