/*
 * Service handler that re-declares getDescriptor, returning a kotlinx serialization
 * SerialDescriptor.
 */
package app.rpc;

import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract interface DescribedService
  extends ServiceHandler
{
  @Override
  public abstract SerialDescriptor getDescriptor();
}
