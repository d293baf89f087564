/*
 * Precondition that the evaluator has a usable communication channel; toString gives a fixed
 * sentence instead of the default object text.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.util.List;

public class EvaluatorHasSupportedCommunicationChannel extends EvaluationPreCondition {
  private static final long serialVersionUID = -8606068232391505733L;

  public EvaluatorHasSupportedCommunicationChannel() {
  }

  /**
   * The superclass's no-argument constructor has already set an empty list, which this assignment
   * replaces.
   */
  public EvaluatorHasSupportedCommunicationChannel(final List<EvaluationEvent> evaluationHistory) {
    this.evaluationHistory = evaluationHistory;
  }

  @Override
  public String toString() {
    return "At least one supported communication channel is available to the Evaluator";
  }
}
