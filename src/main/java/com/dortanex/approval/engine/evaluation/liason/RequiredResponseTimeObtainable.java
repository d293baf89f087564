/*
 * Evaluation precondition with no fields beyond the inherited history.
 */
package com.dortanex.approval.engine.evaluation.liason;

public class RequiredResponseTimeObtainable extends EvaluationPreCondition {
  private static final long serialVersionUID = 2270028763393688981L;
}
