/*
 * Notification that an evaluator acknowledged a request; it adds no fields and repeats the
 * EvaluateRequest context its parent declares.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.util.creation.contextual.InContextOf;

@InContextOf(EvaluateRequest.class)
public class EvaluatorAcknowledgedNotification extends EvaluationNotification {
  private static final long serialVersionUID = -1317264802275039752L;

  @Override
  public String toString() {
    return "EvaluatorAcknowledgedNotification"
      + super.toString();
  }
}
