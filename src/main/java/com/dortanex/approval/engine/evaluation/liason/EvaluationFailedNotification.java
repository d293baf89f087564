/*
 * Reports that an evaluation failed, adding a readable reason to the shared notification fields.
 */
package com.dortanex.approval.engine.evaluation.liason;

public class EvaluationFailedNotification extends EvaluationNotification {
  private static final long serialVersionUID = -4691165194497220197L;

  /**
   * Description of why evaluation failed in human readable form.
   */
  public String failureDescription;

  /**
   * Prints its own field first and the inherited ones after, e.g. "EvaluationFailedNotification
   * failureDescription=timeout protocol=...".
   */
  @Override
  public String toString() {
    return String.format("EvaluationFailedNotification"
      + " failureDescription=%s", failureDescription)
      + super.toString();
  }
}
