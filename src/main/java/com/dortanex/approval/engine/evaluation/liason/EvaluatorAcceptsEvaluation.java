/*
 * Precondition type with only a constructor that takes an evaluation history, so every instance is
 * built with a list argument.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.util.List;

public class EvaluatorAcceptsEvaluation extends EvaluationPreCondition {
  private static final long serialVersionUID = -3880119259336216955L;

  public EvaluatorAcceptsEvaluation(final List<EvaluationEvent> evaluationHistory) {
    this.evaluationHistory = evaluationHistory;
  }
}
