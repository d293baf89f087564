/*
 * Withdrawal precondition with no fields beyond the inherited history.
 */
package com.dortanex.approval.engine.evaluation.liason;

public class KnownEvaluationRequest extends WithdrawEvaluationPreCondition {
  private static final long serialVersionUID = -5905407329773964133L;
}
