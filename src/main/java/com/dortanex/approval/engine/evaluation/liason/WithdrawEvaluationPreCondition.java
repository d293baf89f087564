/*
 * Abstract base of the withdrawal precondition types, each holding an evaluation history; it does
 * not extend EvaluationPreCondition, so the two hierarchies can't stand in for each other.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class WithdrawEvaluationPreCondition implements Serializable {
  public WithdrawEvaluationPreCondition() {
  }

  /**
   * Stores the caller's list itself; null leaves the field null.
   */
  public WithdrawEvaluationPreCondition(final List<EvaluationEvent> evaluationHistory) {
    this.evaluationHistory = evaluationHistory;
  }

  private static final long serialVersionUID = 3837738148714133464L;

  public List<EvaluationEvent> evaluationHistory = new ArrayList<>();
}
