/*
 * Wraps the outcome of choosing the next evaluator, where toString reports a null nextEvaluator as
 * there being no next evaluator.
 */
package com.dortanex.approval.engine.evaluation.evaluators;

import com.dortanex.approval.engine.evaluation.EvaluatorInfo;

import java.io.Serializable;

public class DetermineNextEvaluatorResult implements Serializable {
  private static final long serialVersionUID = 361582245610006171L;

  public DetermineNextEvaluatorResult() {
  }

  public DetermineNextEvaluatorResult(final EvaluatorInfo nextEvaluator) {
    setNextEvaluator(nextEvaluator);
  }

  public EvaluatorInfo getNextEvaluator() {
    return nextEvaluator;
  }

  public void setNextEvaluator(final EvaluatorInfo nextEvaluator) {
    this.nextEvaluator = nextEvaluator;
  }

  private EvaluatorInfo nextEvaluator;

  /**
   * With no evaluator, the text ends in a trailing space and names no request; otherwise it
   * appends the evaluator's own toString.
   */
  @Override
  public String toString() {
    String result;
    if (getNextEvaluator() == null) {
      result = "No next evaluator for approval request ";
    } else {
      result = "Next evaluator for approval request is: " + nextEvaluator;
    }

    return result;
  }
}
