/*
 * Empty abstract class that adds nothing to ServiceSupport; subclasses inherit its behaviour
 * unchanged.
 */
package app.rpc;

import app.rpcsupport.ServiceSupport;

public abstract class ServiceBase
  extends ServiceSupport
{
}
