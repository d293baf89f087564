/*
 * Evaluation precondition with no fields beyond the inherited history.
 */
package com.dortanex.approval.engine.evaluation.liason;

public class ValidEvaluationRequest extends EvaluationPreCondition {
  private static final long serialVersionUID = 4999319467914110929L;
}
