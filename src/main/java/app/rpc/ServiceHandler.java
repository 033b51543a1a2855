/*
 * Service contract: dispatch receives a kotlinx serialization Encoder with a value, and
 * getDescriptor exposes a SerialDescriptor.
 */
package app.rpc;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public abstract interface ServiceHandler
{
  public abstract void dispatch(Encoder message, Object value);

  public abstract SerialDescriptor getDescriptor();
}
