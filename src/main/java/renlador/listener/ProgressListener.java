package renlador.listener;

/**
 * Interface implemented by listeners which need insight into
 * the currently executing operation.
 */
public interface ProgressListener
{
  /**
   * Called to report a status message about the operation.
   *
   * @param msg File name or other description of the item being processed.
   */
  public void onStatus(String msg);

  /**
   * Called when the operation reaches a step.
   *
   * @param step Constant indicating the current step.
   * @param data Additional data for the step.
   */
  public void onStep(int step, String data);

  /**
   * Called when a non-critical failure occurs.
   *
   * @param code Warning constant identifying the non-fatal error that occurred.
   * @param data Description of the warning.
   */
  public void onWarning(int code, String data);
}
