package app.rpc;

import app.descriptor.SerialDescriptor;
import serialization.listener.Message;

/**
 * A service receives messages with a value and exposes a descriptor.
 */
public abstract interface ServiceHandler
{
  public abstract void dispatch(Message message, Object value);

  public abstract SerialDescriptor getDescriptor();
}
