package renlador.listener;

/**
 * Interface implemented by objects that can be stopped during execution.
 */
public interface Cancellable
{
  /**
   * Cancels the execution.
   */
  public void cancel();

  /**
   * Queries whether this task has been cancelled or not.
   *
   * @return boolean Cancellation performed.
   */
  public boolean isCancelled();
}
