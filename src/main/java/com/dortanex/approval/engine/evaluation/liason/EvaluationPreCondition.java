/*
 * Abstract base of the types used as EvaluationResponse's precondition type, each carrying an
 * evaluation history.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class EvaluationPreCondition implements Serializable {
  public EvaluationPreCondition() {
  }

  /**
   * Keeps the caller's list itself rather than a copy, and a null argument leaves the field null
   * instead of empty.
   */
  public EvaluationPreCondition(final List<EvaluationEvent> evaluationHistory) {
    this.evaluationHistory = evaluationHistory;
  }

  private static final long serialVersionUID = -3104994961115201127L;

  public List<EvaluationEvent> evaluationHistory = new ArrayList<>();
}
