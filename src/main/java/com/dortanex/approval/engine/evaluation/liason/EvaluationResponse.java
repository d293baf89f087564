/*
 * Answers an EvaluationRequest by typing the base response with EvaluationResult as its result and
 * the EvaluationPreCondition hierarchy as its precondition type, and returns the evaluation
 * history alongside.
 */
package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.List;

@InContextOf(EvaluationRequest.class)
public class EvaluationResponse extends ServiceResponseEntry<EvaluationResult, EvaluationPreCondition> {
  private static final long serialVersionUID = 9058636232588470554L;

  @ContextuallySet(producer = CollectionInitialiser.class)
  public List<EvaluationEvent> evaluationHistory;

  /**
   * Prints the full history through each event's toString, whereas EvaluationRequest prints only a
   * count.
   */
  @Override
  public String toString() {
    return "EvaluationResponse " +
      super.toString() +
      " (evaluationHistory=" + evaluationHistory + ")";
  }
}
