/*
 * Withdrawal precondition with no fields beyond the inherited history.
 */
package com.dortanex.approval.engine.evaluation.liason;

public class ValidWithdrawEvaluationRequest extends WithdrawEvaluationPreCondition {
  private static final long serialVersionUID = -7201180857571142296L;
}
