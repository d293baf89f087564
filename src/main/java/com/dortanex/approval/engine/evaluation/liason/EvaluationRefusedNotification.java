package com.dortanex.approval.engine.evaluation.liason;

/**
 * Adds a readable refusal reason to the common notification fields.
 */
public class EvaluationRefusedNotification extends EvaluationNotification {
  private static final long serialVersionUID = -6441165931468964701L;

  /**
   * Description of why evaluation was refused in human readable form.
   */
  public String refusalReason;

  @Override
  public String toString() {
    return String.format("EvaluationRefusedNotification"
      + " refusalReason=%s", refusalReason)
      + super.toString();
  }
}
