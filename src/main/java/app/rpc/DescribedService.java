package app.rpc;

import app.descriptor.SerialDescriptor;

/**
 * Narrows ServiceHandler by redeclaring getDescriptor on its own.
 */
public abstract interface DescribedService
  extends ServiceHandler
{
  @Override
  public abstract SerialDescriptor getDescriptor();
}
