/*
 * Runs each task at once on the calling thread through the shared INSTANCE, so any exception from
 * a task reaches the caller of execute.
 */
package executor;

import java.util.concurrent.Executor;

final class DirectExecutor implements
                           Executor {
  public static final DirectExecutor INSTANCE =
                                       new DirectExecutor();
  
  private DirectExecutor() {
  }
  
  @Override
  public void execute(Runnable command) {
    command.run();
  }
}
